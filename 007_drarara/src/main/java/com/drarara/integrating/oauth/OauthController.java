/*
 * Runs a two-step OAuth login against a provider whose endpoint templates come from the "oauth"
 * third-party config entry. login builds the provider URL from return_url, app_id and the caller's
 * target url, then redirects the browser there. redirect is called back with a code and that url.
 * It requests an app access token, then the user info, and takes its "number" field as the
 * account. It then checks the target url's host, issues a system token for that account and
 * redirects to the target with the token appended. Provider replies are JSON objects with the
 * payload under "d" and an error code and message under "e" and "m".
 */
package com.drarara.integrating.oauth;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.HttpUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;

import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * RefreshScope makes Spring Cloud rebuild this bean when configuration is refreshed.
 */
@Slf4j
@RestController
@RefreshScope
@RequestMapping("/v1/openApi/oauth/")
@Api(value = "Oauth认证授权", tags = "Oauth认证授权")
public class OauthController {

	@ApiLog("对接oauth授权登录")
	@ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
	@RequestMapping("login")
	public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String parameterUrl = request.getParameter("url");
		log.info("parameterUrl={}",parameterUrl);
		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("oauth");
		if(oauth == null ){
			return "请检查第三方配置oauth是否开启";
		}
		String returnUrl = oauth.getStr("return_url");
		String appId = oauth.getStr("app_id");
		String getOauthUrl = oauth.getStr("get_oauth_url");
		if (StrUtil.hasBlank(parameterUrl,returnUrl,appId) ) {
			log.error("parameterUrl={}, returnUrl={},appId={}",parameterUrl,returnUrl,appId);
			return "请检查第三方配置oauth的参数配置";
		}
		// The target url is normalized and encoded here, then encoded again inside domain. It is
		// nested in return_url, which is itself a query value of the provider URL, so after one
		// decoding it still reaches the callback as a single url parameter.
		parameterUrl = URLUtil.encode(URLUtil.normalize(parameterUrl));
		String domain = returnUrl + "?url=" + parameterUrl;
		domain = URLUtil.encode(domain);
		// The literal words returnUrl and appId in the configured template are replaced with the
		// encoded return address and the app id.
		String oauthUrl = getOauthUrl.replace("returnUrl", domain)
				.replace("appId",appId);
		response.sendRedirect(oauthUrl);
		return null;
	}
	@ApiLog("对接oauth授权登录回调")
	@ApiOperation(value = "对接oauth授权登录回调", notes = "对接oauth授权登录回调")
	@RequestMapping("redirect")
	public String redirect(HttpServletRequest request, HttpServletResponse response)throws IOException{
		String parameterCode = request.getParameter("code");
		String parameterUrl = request.getParameter("url");
		String accessToken ="";
		String account = "";
		// A blank code stops the flow before any config is read or any remote call is made.
		if(StrUtil.isBlank(parameterCode)){
			return "接收到的 parameterCode 为空";
		}
		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("oauth");
		if(oauth == null ){
			return "请检查第三方配置oauth是否开启";
		}
		String appSecret = oauth.getStr("app_secret");
		String appId = oauth.getStr("app_id");
		String getAccessTokenUrl = oauth.getStr("get_access_token_url");
		String getUserInfoUrl = oauth.getStr("get_user_info_url");
		if(StrUtil.hasBlank(appSecret,appId,getAccessTokenUrl,getUserInfoUrl)){
			log.error("appSecretBlank={},appId={},getAccessTokenUrl={},getUserInfoUrl={}",StrUtil.isBlank(appSecret),appId,getAccessTokenUrl,getUserInfoUrl);
			return "请检查第三方配置oauth的参数配置";
		}
		// The access-token URL template carries literal appId and appSecret placeholders.
		String accessTokenUrl = getAccessTokenUrl
				.replace("appId",appId)
				.replace("appSecret",appSecret);
		String resultToken = HttpUtil.getData2(accessTokenUrl);
		if(StrUtil.isBlank(resultToken)){
			log.error("http请求获取的resultToken={}",resultToken);
			return "获取 token 异常";
		}
		JSONObject jsonObject = JSONUtil.parseObj(resultToken);
		JSONObject data = jsonObject.getJSONObject("d");
		if (data != null){
			// Concatenating with "" turns a missing access_token into the text "null", so the
			// check below tests for that text as well as blank.
			accessToken = data.get("access_token")+"";
			if(StrUtil.isBlank(accessToken) || StrUtil.equals("null",accessToken)){
				return "获取用户 token 异常";
			}
		}else{
			// With no "d" object, the provider's "e" and "m" fields are logged as the error code
			// and message.
			log.error("http请求获取的resultToken为空，错误码为：{}，错误信息为:{}",jsonObject.get("e"),jsonObject.get("m"));
			return "解析token 异常";
		}
		// The user-info request needs both the callback code and the app access token from the
		// previous step.
		String userInfoUrl = getUserInfoUrl.replace("parameterCode", parameterCode)
				.replace("accessToken",accessToken);
		String resultUser = HttpUtil.getData2(userInfoUrl);
		if(StrUtil.isBlank(resultUser)){
			log.error("http请求获取的resultUser={}",resultUser);
			return "获取 用户信息 异常";
		}
		log.info("【对接oauth/redirect】打印获取到的用户信息={}",resultUser );
		JSONObject jsonObject2 = JSONUtil.parseObj(resultUser);
		JSONObject data2 = jsonObject2.getJSONObject("d");
		if (data2 != null){
			// Same "null" handling as the token: {"d":{}} yields "null" and ends with an account
			// error.
			account = data2.get("number")+"";
			if(StrUtil.isBlank(account) || StrUtil.equals("null",account)){
				return "获取account失败";
			}
		}else{
			log.error("http请求获取的用户信息为空，错误码为：{}，错误信息为:{}",jsonObject2.get("e"),jsonObject2.get("m"));
			return "解析用户信息异常";
		}

		// The target url is checked only after the user is identified, and before a system token
		// is issued for it.
		if (!isTrustedUrl(parameterUrl, oauth.getStr("return_url"), request.getServerName())) {
			log.error("回调跳转地址不受信任：url={}", parameterUrl);
			return "跳转地址不合法";
		}
		// Issues a system token for the provider's account number; a blank token ends the flow
		// with an error message.
		TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
		if(StrUtil.isBlank(tokenInfo.getToken())){
			log.error("获取系统token失败：token={}",tokenInfo.getToken());
			return "获取系统token失败";
		}
		// The system token and app id are appended as query parameters to the checked target url.
		String url = parameterUrl+"?auth="+tokenInfo.getToken()+"&appId="+appId;
		// Logs the target without the appended token.
		log.info("url={}",parameterUrl);
		response.sendRedirect(url);
		return null;
	}

	/**
	 * Returns true only when url parses and has a host equal, ignoring case, to the host of
	 * trustedUrl, to serverName, or to the host of the APP_ADDR system parameter. A blank url, a
	 * url without a host such as "/home", or a URISyntaxException from any of the three parses
	 * gives false. A blank trustedUrl or APP_ADDR leaves that candidate null, which
	 * equalsIgnoreCase never matches.
	 */
	private static boolean isTrustedUrl(String url, String trustedUrl, String serverName) {
		if (StrUtil.isBlank(url)) {
			return false;
		}
		try {
			String host = new URI(url).getHost();
			if (host == null) {
				return false;
			}
			String trustedHost = StrUtil.isBlank(trustedUrl) ? null : new URI(trustedUrl).getHost();
			String appAddr = SysCache.getParamByKey("APP_ADDR");
			String appHost = StrUtil.isBlank(appAddr) ? null : new URI(appAddr).getHost();
			return host.equalsIgnoreCase(trustedHost) || host.equalsIgnoreCase(serverName) || host.equalsIgnoreCase(appHost);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Mapped logout endpoint with an empty body; a request to it changes nothing and returns no
	 * content.
	 */
	@ApiLog("对接oauth退出")
	@ApiOperation(value = "对接oauth退出", notes = "对接oauth退出")
	@RequestMapping("loginOut")
	public void loginOut(){

	}
}
