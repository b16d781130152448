/*
 * Handles single sign-on from a telecom mini program. It takes the caller's accessToken, reads the
 * "chaindx" configuration, fetches the user's profile from the configured userinfo_url and uses
 * its staffCode to issue a local token. It then redirects the browser to redirect_url with the
 * service code and that token. Configuration is read on every request, and no state is kept
 * between calls.
 */
package com.drarara.integrating.sso.chaindx.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.RestTemplate;

/**
 * description:  中国电信小程序对接api
 * package: com.drarara.integrating.sso.chaindx.controller
 */
@Controller
@RequestMapping("/v1/openApi/chaindx")
@RefreshScope
@Api(value = "中国电信小程序", tags = "中国电信小程序对接api")
public class DxController {
	private static final Logger log = LoggerFactory.getLogger(DxController.class);
	/**
	 * 登录接口
	 */
	@RequestMapping("/login")
	@ApiLog("中国电信小程序对接，登录接口")
	public void login(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String accessTokenThird=request.getParameter("accessToken");
		// A missing or blank accessToken stops the request here, before any configuration lookup
		// or remote call.
		if (StrUtil.hasBlank(accessTokenThird)){
			throw new Exception("未获取到第三方的access_token参数信息");
		}
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("chaindx");
		// A null result means there is no usable chaindx configuration, so the flow cannot go on.
		if (jsonObjectByCode == null) {
			throw new Exception("请检查第三方配置是否开启");
		}
		String userinfoUrl = jsonObjectByCode.getStr("userinfo_url");	// 获取用户信息的url
		String redirectUrl=jsonObjectByCode.getStr("redirect_url");		// 获取登录页面的url
		String serviceCode=jsonObjectByCode.getStr("service_code");		// 服务编码
		if (StrUtil.hasBlank(redirectUrl,serviceCode)){
			throw new Exception("请检查第三方配置的参数配置是否正确");
		}
		RestTemplate restTemplate = new RestTemplate();
		// The third-party token is sent as the access_token query parameter, and the JSON reply is
		// read into a raw Map whose user fields sit under "datas".
		Map map= restTemplate.getForObject(userinfoUrl +"?access_token="+accessTokenThird,Map.class);
		log.error("请求第三方获取到的返回信息:map={}",map);
		Map map1= (Map)map.get("datas");	// 获取到的用户信息
		log.error("请求第三方获取到的返回信息:map1={}",map1);
		// A missing datas object leaves both values null, so the staffCode check below rejects the
		// request.
		String custname = map1 == null ? null : (String) map1.get("username");
		String stuempno = map1 == null ? null : (String) map1.get("staffCode"); // 学工号
		if (StrUtil.hasBlank(stuempno)){
			log.error("获取到的用户信息中缺少必要的参数:staffCode={}",stuempno);
			throw new Exception("获取到的用户信息中缺少必要的参数:staffCode");
		}
		log.info("姓名：custname={}",custname);
		log.info("学工号：stuempno={}",stuempno);
		String accessToken="";
		accessToken = GetSysUserAcessToken.getTokenInfo(stuempno).getToken();// 获取access_token
		// 令牌本身不写入日志
		log.info("打印参数accessToken={}",StrUtil.isBlank(accessToken) ? accessToken : "******");
		// For example, redirect_url R, service_code S and token T give R?service=S&auth=T.
		String url=redirectUrl+"?service="+serviceCode+"&auth="+accessToken;
		// A blank token is only logged here; the redirect below still goes out, with an empty auth
		// value.
		if (StrUtil.hasBlank(accessToken)) {
			log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页",stuempno));
		}
		// The token is masked only when it is non-blank, because String.replace with an empty
		// target would insert the mask between every character.
		log.info("转发的Url========="+(StrUtil.isBlank(accessToken) ? url : url.replace(accessToken, "******")));
		response.sendRedirect(url);
	}
}
