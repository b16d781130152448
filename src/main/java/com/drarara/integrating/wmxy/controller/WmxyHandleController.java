/*
 * Connects the campus app to this system through three endpoints, and each endpoint reads the
 * "wmxy" third-party config on every call. The redirect callback trades the app's code for an
 * access token, resolves the student account, records the code with that account, then looks up a
 * local token and redirects the browser to the configured repair app URL with that token appended.
 * sendMessage gets an access token for one account and sends through WanXiaoMessageUtils, while
 * sendMessageByJpush sends with app name, key, icon and push URL taken from config.
 */
package com.drarara.integrating.wmxy.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.wmxy.utils.WanXiaoMessageUtils;
import com.drarara.integrating.wmxy.utils.WanXiaoTokenUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 完美校园 API
 */
@RestController
@RequestMapping("/v1/openApi/wmxy")
@Api(value = "完美校园", tags = "完美校园API")
public class WmxyHandleController {

	private static final Logger log = LoggerFactory.getLogger(WmxyHandleController.class);

	/**
	 * The method returns a String from a REST controller, so each early return below is written to
	 * the browser as plain text instead of redirecting.
	 */
	@GetMapping("/redirect")
	@ApiLog("完美校园对接，登录接口")
	@ApiOperationSupport(order = 1)
	@ApiOperation(value = "完美校园对接", notes = "完美校园回调地址")
	public String redirect(HttpServletRequest request, HttpServletResponse resp) throws IOException {
		//获取配置参数
		JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
		if (wmxy == null) {
			return "请检查第三方配置完美校园是否开启";
		}
		String repairAppUrl = wmxy.getStr("repair_app_url");
		String clientId = wmxy.getStr("client_id");
		String clientSecret = wmxy.getStr("client_secret");
		String redirectUri = wmxy.getStr("redirect_url");
		// All four values are required, and a single blank one stops the login before the code is
		// read.
		if (StrUtil.hasBlank(repairAppUrl, clientId, clientSecret, redirectUri)) {
			return "请检查第三方服务完美校园配置内容";
		}
		//获取code
		String code = request.getParameter("code");
		log.info("code={}", code);
		//判断code是否为空
		if (StrUtil.isBlank(code)) {
			return "未获取到参数code";
		}
		//获取token
		String accessTokenByCode = WanXiaoTokenUtils.getAccessTokenByCode(code, clientId, clientSecret, redirectUri);
		if (StrUtil.isBlank(accessTokenByCode)) {
			return "获取用户 token 失败";
		}
		//获取学号
		String account = WanXiaoTokenUtils.getUserByAccessToken(accessTokenByCode);
		if (StrUtil.isBlank(account)) {
			return "获取用户信息失败";
		}
		// The code and account are saved before the local user is looked up, so they are stored
		// even when that user does not exist here.
		WanXiaoTokenUtils.saveAccountToken(code, account);
		//获取token
		TokenInfo tokenInfo = new TokenInfo();
		if (StrUtil.isNotBlank(account)) {
			tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		}
		String url = repairAppUrl;
		log.info("打印 repairUrl======" + url);
		// The token is appended directly with no separator, so repair_app_url must end where the
		// token belongs: a URL ending in token= plus token abc gives ...token=abc. Without a local
		// token the bare URL is used.
		if (StrUtil.isNotBlank(tokenInfo.getToken())) {
			url = url.concat(tokenInfo.getToken());
		} else {
			log.error("该用户{}在本系统中不存在", account);
		}
		// The token is masked in the logged URL so it is not written to the log.
		log.info("要跳转的URl======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
		resp.sendRedirect(url);
		// sendRedirect has already committed the response, so no body is returned.
		return null;
	}

	/**
	 * 发送消息
	 */
	@ApiLog("完美校园对接，发送消息")
	@PostMapping("/sendMessage")
	@ApiOperationSupport(order = 2)
	@ApiOperation(value = "发送消息", notes = "发送消息")
	public R sendMessage(String account, String content, String openUrl, String Message_Icon) {
		// account, content and Message_Icon are required; openUrl may be blank and is passed
		// through as given.
		if (StrUtil.hasBlank(account) || StrUtil.hasBlank(content) || StrUtil.hasBlank(Message_Icon)) {
			return R.fail("消息未发送，缺失参数");
		}
		JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
		if (wmxy == null) {
			return R.fail("请检查第三方配置完美校园是否开启");
		}
		// Unlike in redirect, client id and secret are not checked for blank here.
		String clientId = wmxy.getStr("client_id");
		String clientSecret = wmxy.getStr("client_secret");
		//获取token
		String accessToken = WanXiaoTokenUtils.getAccessToken(account, clientId, clientSecret);
		if (StrUtil.hasBlank(accessToken)) {
			return R.fail("消息未发送，获取完美校园token失败");
		}
		//发送消息
		boolean result = WanXiaoMessageUtils.sendMessage(accessToken, content, openUrl, Message_Icon);
		//返回结果
		if (result) {
			return R.success("发送成功");
		} else {
			return R.fail("发送失败");
		}
	}

	/**
	 * This GET endpoint needs no per-account token, and its icon comes from config rather than
	 * from the request.
	 */
	@ApiLog("完美校园对接，发送消息")
	@GetMapping("/sendMessageByJpush")
	@ApiOperationSupport(order = 3)
	@ApiOperation(value = "发送消息", notes = "发送消息")
	public R sendMessageByJpush(String title, String content, String account, String openUrl) {
		if (StrUtil.hasBlank(title, content, account)) {
			log.error("title={},content={},account={}", title, content, account);
			return R.fail("参数缺失");
		}
		JSONObject wmxy = ConfigNewUtils.getJsonObjectByCode("wmxy");
		if (wmxy == null) {
			log.error("请检查第三方配置完美校园是否开启");
			return R.fail("请检查第三方配置完美校园是否开启");
		}
		String appName = wmxy.getStr("app_name");
		String aesKey = wmxy.getStr("aes_key");
		String icon = wmxy.getStr("message_icon");
		String jPushUrl = wmxy.getStr("api_jpush_url");
		if (StrUtil.hasBlank(appName, aesKey, icon, jPushUrl)) {
			// Only whether the AES key is blank is logged, so its value stays out of the logs.
			log.error("appName={},aesKeyBlank={},icon={},jPushUrl={}", appName, StrUtil.isBlank(aesKey), icon, jPushUrl);
			log.error("请检查第三方配置完美校园配置");
			return R.fail("请检查第三方配置完美校园配置");
		}
		//发送消息
		boolean b = WanXiaoMessageUtils.sendMessageByJpush(appName, aesKey, icon, jPushUrl, title, content, account, openUrl, null);
		return R.status(b);
	}
}
