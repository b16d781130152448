/*
 * Handles the Yiban light-app login callback, and every path ends in a redirect, an exception or a
 * plain-text error body. A request without verify_request is redirected to the authorize page.
 * Otherwise verify_request is decrypted with the app secret and app id, and visit_oauth is read
 * from the result. A "false" visit_oauth sends the user to the code page to grant access. Any
 * other value supplies an access_token for verify_me, and on success the user is redirected under
 * the configured address.
 */
package com.drarara.integrating.yiban;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson.JSON;
import com.drarara.thirdpart.utils.AESUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.HttpUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/v1/openApi/yiban")
@Api(value = "易班对接", tags = "易班对接API")
public class YiBanController {

	private static final Logger log = LoggerFactory.getLogger(YiBanController.class);

	/******************易班******************/
	@ApiLog("易班对接，登录跳转接口")
	@ApiOperation(value = "易班对接", notes = "易班对接回调地址")
	@RequestMapping("/getUserInfo")
	public void getUserInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 获取用户认证码
		String verifyRequest = request.getParameter("verify_request");
		// 0:为学生 其他为老师
		String state = request.getParameter("state");
		// Settings are looked up by the code "yb". A null result stops the request before any
		// redirect is built.
		JSONObject yb = ConfigNewUtils.getJsonObjectByCode("yb");
		if(yb == null){
			throw new Exception("请检查第三方配置 易班 的参数配置是否正确");
		}
		// 自己管理平台申请的appid
		String appId = yb.getStr("app_id");
		// 申请应用时填写的回调地址
		String redirectUri = yb.getStr("redirect_uri");
		// 自己管理平台申请的appsecret
		String appSecret = yb.getStr("app_secret");
		// 登录后跳转的系统地址
		String address = yb.getStr("address");
		// All four settings are needed to build the URLs. The log reports only whether the secret
		// is blank, never its value.
		if(StrUtil.hasBlank(appId, appSecret, redirectUri, address)){
			log.error("appId={}, appSecret is blank={}, redirectUri={}, address = {}",appId, StrUtil.isBlank(appSecret), redirectUri, address);
			throw new Exception("请检查第三方配置--易班 参数配置是否正确");
		}

		// 判断是否是应用请求地址
		if (StrUtil.hasBlank(verifyRequest)) {
			// 认证首页地址模版
			String url = "https://openapi.yiban.cn/oauth/authorize?client_id=APPID&redirect_uri=REDIRECT_URI&state=STATE";
			// The state parameter is passed through unchanged so that the later callback can tell
			// students ("0") from teachers.
			url = url.replace("APPID", appId).replace("REDIRECT_URI", redirectUri).replace("STATE", state);
			log.debug("【对接易班轻应用】请求授权地址url={}", url);
			response.sendRedirect(url);
			return;
		}
		String result = null;
		// The default is "false", so a null decryption result leads to the authorization redirect
		// instead of the token branch.
		String visitOauth = "false";
		if (verifyRequest != null) {
			// 使用用户身份认证码解密用户信息
			result = AESUtil.decrypt(verifyRequest, appSecret, appId);
		}
		if (result != null) {
			// 判断用户是否为第一次使用应用，如果是再次使用应用 :visit_oauth不为false用户已经登陆过应用并分配了用户身份的access_token
			String resultTrim = result.trim();
			// 解析result
			visitOauth = JSON.parseObject(resultTrim).getString("visit_oauth");
		}
		// 判断用户是否第一访问，第一次访问跳转到用户认证分配token
		if ("false".equals(visitOauth)) {
			String url = "https://oauth.yiban.cn/code/html?client_id=APPID&redirect_uri=" + "REDIRECT_URI&state=STATE";
			url = url.replace("APPID", appId).replace("REDIRECT_URI", redirectUri).replace("STATE", state);
			log.debug("【对接易班轻应用】请求认证地址url={}", url);
			response.sendRedirect(url);
		} else {
			// 用户使用应用 visit_oauth!=false 不为false获取用户的认证token 用token获取用户id
			String accessToken = JSON.parseObject(visitOauth).getString("access_token");
			// 获取用户的实名认证信息
			String url = "https://openapi.yiban.cn/user/verify_me?" + "access_token=" + accessToken;
			// Outside the "false" case, visit_oauth is itself a JSON object. The verify_me
			// response is JSON with a status and, on success, an info object.
			String resultUser = HttpUtil.getData2(url);
			log.debug("【对接易班轻应用】打印获取到的用户信息={}", resultUser);
			String status = JSON.parseObject(resultUser).getString("status");

			// 判断是否获取用户信息成功
			if ("success".equals(status)) {
				String userInfo = JSON.parseObject(resultUser).getString("info");
				String employId = JSON.parseObject(userInfo).getString("yb_employid");
				String studentId = JSON.parseObject(userInfo).getString("yb_studentid");
				String redUrl =address;
				// A state of "0" picks the student page with yb_studentid; any other state picks
				// the teacher page with yb_employid. For example, an address A with state "0"
				// gives A/app/stu/index.html?type=yb&code= followed by the student id.
				if ("0".equals(state)) {
					redUrl += "/app/stu/index.html?type=yb&code="+studentId;
				} else {
					redUrl += "/app/tea/index.html?type=yb&code="+employId;
				}
				log.debug("【对接易班轻应用】打印实际跳转的地址={}", redUrl);
				response.sendRedirect(redUrl);
			} else {
				// 返回错误信息
				response.setContentType("text/plain; charset=utf-8");
				// On a non-success status, the raw verify_me response is returned as UTF-8 text.
				PrintWriter out = response.getWriter();
				out.print(resultUser);
				out.close();
			}
		}

	}
}
