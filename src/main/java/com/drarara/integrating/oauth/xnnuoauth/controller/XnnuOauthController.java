/*
 * Runs an OAuth authorization-code login against the xnnu identity service for two kinds of
 * client. Both endpoints read the "xnnu_oauth" config and send the browser to login_url when no
 * code is present. Otherwise they pass the code to getAccount, which exchanges it for the user's
 * account name, and then issue a local token for that account. login hides the token behind a
 * random Redis key that lives 120 seconds and redirects to the configured front end with that key.
 * appLogin appends the token directly to a caller-supplied URL, after isAllowedHost limits that
 * URL to the configured hosts. Error cases return a plain message string instead of redirecting.
 */
package com.drarara.integrating.oauth.xnnuoauth.controller;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.oauth.xnnuoauth.utils.XnnuOauthUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.core.tool.utils.UrlUtil;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
@RequestMapping("/v1/openApi/xnnuOauth/")
@Api(value = "Oauth认证授权", tags = "Oauth认证授权")
public class XnnuOauthController {
	private static final Logger log = LoggerFactory.getLogger(XnnuOauthController.class);
	/**
	 * Injected through the constructor; holds the short-lived key-to-account entries written by
	 * login.
	 */
	private BladeRedis redisCache;

	@ApiLog("对接oauth授权登录")
	@ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
	@RequestMapping("login")
	public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String parameterCode = request.getParameter("code");
		String parameterType = request.getParameter("type");// 用于判断是web端还是业务app，web端不传默认是app
		String targetUrl = request.getParameter("targetUrl");// 用于判断是否需要跳转到指定页面
		String returnUrl = "";
		//获取第三方配置
		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("xnnu_oauth");// 根据key值获取第三方配置
		if (oauth==null){
			return "请检查第三方配置oauth是否开启";
		}
		// Without a code the browser is sent to login_url to start authorization.
		if (StrUtil.isNotBlank(parameterCode)){
			String webSecret = oauth.getStr("web_secret");// 获取公共密钥参数
			String saberSecret = oauth.getStr("saber_secret");
			String saberUrl = oauth.getStr("saber_url");
			String webUrl = oauth.getStr("web_url");
			returnUrl = saberUrl;
			// "web" swaps both the client secret and the return target; any other type, including
			// none, uses the saber pair.
			if ("web".equals(parameterType)){
				saberSecret = webSecret;
				returnUrl = webUrl;
			}
			// Only the chosen return URL is checked here; the secret is passed on as read.
			if (StrUtil.hasBlank(returnUrl)){
				log.error("returnUrl={}",returnUrl);
				return "请检查第三方配置xnnu_oauth的参数配置";
			}
			String account = getAccount(oauth, parameterCode, parameterType);// 单点登录

			// 根据工号拿token去登录
			if (StrUtil.isBlank(account)) {
				return "获取用户工号失败";
			}
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, saberSecret);
			if (StrUtil.isBlank(tokenInfo.getToken())) {
				log.error("获取学工系统token失败：token={}", tokenInfo.getToken());
				return "获取学工系统token失败";
			}
			// 生成uuid 存入redis 加到登录地址后面，然后跳转
			String key = "xnnuOauth"+UUID.randomUUID().toString().replaceAll("-","")+RandomUtil.randomNumber();
			redisCache.setEx(key,account,120L);

			// targetUrl is passed through as received, placed after the key.
			if (StringUtil.isNotBlank(targetUrl)) {
				returnUrl = returnUrl + "?key=" + key+"&targetUrl="+targetUrl;
			}else {
				returnUrl = returnUrl + "?key=" + key;
			}
		}else {
			returnUrl = oauth.getStr("login_url");
		}
		log.info("returnUrl={}",returnUrl);
		response.sendRedirect(returnUrl);
		// The response is already committed by the redirect, so a message string is returned only
		// on error paths.
		return null;
	}

	@ApiLog("对接oauth授权登录")
	@ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
	@RequestMapping("appLogin")
	public String appLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String parameterCode = request.getParameter("code");
		String parameterType = request.getParameter("type");// 用于判断是web端还是业务app，web端不传默认是app
		String url = request.getParameter("url");// 用于判断是否需要跳转到指定页面
		String returnUrl ;
		//获取第三方配置
		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("xnnu_oauth");// 根据key值获取第三方配置
		if (oauth==null){
			return "请检查第三方配置oauth是否开启";
		}
		if (StrUtil.isNotBlank(parameterCode)){
			String webSecret = oauth.getStr("web_secret");// 获取公共密钥参数
			// appLogin always issues the token for the web client secret, while getAccount still
			// chooses its credentials by type.
			if (StrUtil.hasBlank(webSecret)){
				log.error("webSecret={}",webSecret);
				return "请检查第三方配置xnnu_oauth的参数配置";
			}
			String account = getAccount(oauth, parameterCode, parameterType);// 单点登录
			// 根据工号拿token去登录
			if (StrUtil.isBlank(account)) {
				return "获取用户工号失败";
			}
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, webSecret);
			if (StrUtil.isBlank(tokenInfo.getToken())) {
				log.error("获取学工系统token失败：token={}", tokenInfo.getToken());
				return "获取学工系统token失败";
			}
			// 解码回跳地址
			String decodeUrl = UrlUtil.decode(url, StandardCharsets.UTF_8);
			if (!isAllowedHost(decodeUrl, oauth.getStr("web_url"), oauth.getStr("saber_url"))) {
				log.error("回跳地址不合法：url={}", decodeUrl);
				return "回跳地址不合法";
			}
			// An existing query is kept: "/p?a=1" becomes "/p?a=1&token=T", and "/p" becomes
			// "/p?token=T".
			if (decodeUrl.contains("?")) {
				returnUrl = decodeUrl + "&token=" + tokenInfo.getToken();
			}else {
				returnUrl = decodeUrl + "?token=" + tokenInfo.getToken();
			}
		}else {
			returnUrl = oauth.getStr("login_url");
		}
		log.info("returnUrl={}",returnUrl);
		response.sendRedirect(returnUrl);
		return null;
	}

	/**
	 * Exchanges an authorization code for the account name. It picks the app or web client
	 * credentials, sends them as HTTP Basic auth along with grant_type, app_code, code and
	 * redirect_url, then reads data.token and data.username from the reply. It returns null when
	 * any setting is blank, the call yields null, data is missing, or either field is blank or
	 * absent.
	 */
	public String getAccount(JSONObject oauth, String parameterCode, String parameterType) {
		String account = "";
		String accessToken = "";
		String grantType = oauth.getStr("grant_type");// 获取授权类型
		String appSecret = oauth.getStr("app_secret");// 获取密钥参数
		String appCode = oauth.getStr("app_code");// 获取app_code
		String redirectUrl = oauth.getStr("redirect_url");// 获取回调参数
		String getAccessTokenUrl = oauth.getStr("get_access_token_url");// 获取token
		String appCodeWeb = oauth.getStr("app_code_web");
		String appSecretWeb = oauth.getStr("app_secret_web");
		if ("web".equals(parameterType)) {
			appCode = appCodeWeb;
			appSecret = appSecretWeb;
			// For web, redirect_url gains "?type=web" before both the blank check and the token
			// request.
			redirectUrl =redirectUrl + "?type=" + parameterType;
		}

		// 判空
		if (StrUtil.hasBlank(grantType, appSecret, appCode, redirectUrl, getAccessTokenUrl)) {
			log.error("grantType={},appSecret={},appCode={},redirectUrl={},getAccessTokenUrl={}", grantType, StrUtil.isBlank(appSecret) ? appSecret : "******", appCode, redirectUrl, getAccessTokenUrl);
			return null;
		}

		// 拼接 Authorization
		String userMsg = appCode + ":" + appSecret;
		// Standard Basic credentials: app code and secret joined by ":" and Base64-encoded;
		// getBytes uses the platform default charset.
		String base64userMsg = Base64.getEncoder().encodeToString(userMsg.getBytes());
		String authorization = "Basic " + base64userMsg;

		// 获取用户token的参数
		Map<String, String> params = new HashMap<>();
		params.put("grant_type", grantType);
		params.put("app_code", appCode);
		params.put("code", parameterCode);
		params.put("redirect_url", redirectUrl);
		// 根据code拿token
		JSONObject jsonObject = XnnuOauthUtil.getXnnuOAuthToken(getAccessTokenUrl, params, authorization);
		if (jsonObject == null) {
			log.error("获取用户token失败");
			return null;
		}
		JSONObject data = jsonObject.getJSONObject("data");
		if (data != null){
			// Concatenating with "" turns a missing value into the text "null", which is why both
			// fields are checked against "null" below.
			accessToken = data.get("token") + "";
			account = data.get("username") + "";
			if (StrUtil.isBlank(accessToken) || StrUtil.equals("null",accessToken)){
				log.error("获取用户token为空");
				return null;
			}
			if (StrUtil.isBlank(account) || StrUtil.equals("null",account)){
				log.error("获取用户工号为空");
				return null;
			}
		}else {
			log.error("获取data为空");
			return null;
		}
		return account;
	}

	/**
	 * Accepts a URL whose host matches, ignoring case, the host of any non-blank base URL, or a
	 * relative URL with neither scheme nor host. A string that URI.create rejects, such as one
	 * containing a space, is logged and refused.
	 */
	private static boolean isAllowedHost(String url, String... baseUrls) {
		try {
			URI uri = URI.create(url);
			if (uri.getHost() == null) {
				// A URL with no host passes only if it also has no scheme, so "/page" passes but
				// "javascript:x" does not.
				return uri.getScheme() == null;
			}
			for (String baseUrl : baseUrls) {
				if (StrUtil.isNotBlank(baseUrl) && uri.getHost().equalsIgnoreCase(URI.create(baseUrl).getHost())) {
					return true;
				}
			}
		} catch (IllegalArgumentException e) {
			log.error("url={}", url);
		}
		return false;
	}

	public XnnuOauthController(final BladeRedis redisCache) {
		this.redisCache = redisCache;
	}
}
