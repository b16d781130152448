/*
 * Runs the browser side of an OAuth authorization-code login. Without a code, the request is
 * redirected to the configured login page. With a code, it exchanges the code for a token and a
 * username, then requests a TokenInfo for that account. It then redirects to the front end with a
 * short-lived Redis key. Every setting is read from the xnnu_oauth configuration object on each
 * request. The parameter type=web switches to a second set of app credentials, secret and return
 * address. The key is later redeemed once through the sso controller's ssoLogin.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RefreshScope
@RequestMapping("/v1/openApi/xnnuOauth/")
@Api(value = "Oauth认证授权", tags = "Oauth认证授权")
public class XnnuOauthController {
	/**
	 * Filled in through the Lombok-generated constructor; holds the key-to-account entries written
	 * after a successful exchange.
	 */
	private BladeRedis redisCache;

	@ApiLog("对接oauth授权登录")
	@ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
	@RequestMapping("login")
	public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String parameterCode = request.getParameter("code");
		String parameterType = request.getParameter("type");
		String accessToken = "";
		String account = "";
		String returnUrl = "";
		// On this and the other error paths the method returns a message string as the body
		// instead of redirecting.
		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("xnnu_oauth");
		if (oauth == null) {
			return "请检查第三方配置oauth是否开启";
		}
		String grantType = oauth.getStr("grant_type");
		String appSecret = oauth.getStr("app_secret");
		String appCode = oauth.getStr("app_code");
		String redirectUrl = oauth.getStr("redirect_url");
		String getAccessTokenUrl = oauth.getStr("get_access_token_url");
		String saberUrl = oauth.getStr("saber_url");
		String loginUrl = oauth.getStr("login_url");
		String webUrl = oauth.getStr("web_url");
		String appCodeWeb = oauth.getStr("app_code_web");
		String appSecretWeb = oauth.getStr("app_secret_web");
		String webSecret = oauth.getStr("web_secret");
		String saberSecret = oauth.getStr("saber_secret");
		if (StrUtil.isNotBlank(parameterCode)) {
			returnUrl = saberUrl;
			// For type=web the type is also appended to redirect_url before it is sent in the
			// token request, so cb becomes cb?type=web.
			if ("web".equals(parameterType)) {
				appCode = appCodeWeb;
				appSecret = appSecretWeb;
				returnUrl = webUrl;
				redirectUrl = redirectUrl + "?type=" + parameterType;
				saberSecret = webSecret;
			}
			// Any blank required setting stops the flow here, before a network call is made.
			if (StrUtil.hasBlank(grantType, appSecret, appCode, redirectUrl, getAccessTokenUrl, returnUrl)) {
				// 密钥不写入日志，只显示是否为空
				log.error("grantType={},appSecret={},appCode={},redirectUrl={},getAccessTokenUrl={},returnUrl={}",
					grantType, StrUtil.isBlank(appSecret) ? appSecret : "******", appCode, redirectUrl, getAccessTokenUrl, returnUrl);
				return "请检查第三方配置xnnu_oauth的参数配置";
			}
			// HTTP Basic credentials: appCode:appSecret, Base64-encoded using the platform default
			// charset, so app:sec gives YXBwOnNlYw==.
			String userMsg = appCode + ":" + appSecret;
			String base64userMsg = Base64.getEncoder().encodeToString(userMsg.getBytes());
			String authorization = "Basic " + base64userMsg;
			Map<String, String> params = new HashMap<>();
			params.put("grant_type", grantType);
			params.put("app_code", appCode);
			params.put("code", parameterCode);
			params.put("redirect_url", redirectUrl);
			// 获取token
			JSONObject jsonObject = XnnuOauthUtil.getXnnuOAuthToken(getAccessTokenUrl, params, authorization);
			if (jsonObject == null) {
				return "获取用户token失败";
			}
			JSONObject data = jsonObject.getJSONObject("data");
			if (data == null) {
				log.error("获取data为空");
				return "获取data为空";
			}
			// Concatenating with an empty string turns a missing field into the text "null", which
			// is why both checks below test for "null" as well as blank.
			accessToken = data.get("token") + "";
			account = data.get("username") + "";
			if (StrUtil.isBlank(accessToken) || StrUtil.equals("null", accessToken)) {
				return "获取用户token为空";
			}
			if (StrUtil.isBlank(account) || StrUtil.equals("null", account)) {
				return "获取用户工号为空";
			}
			// saberSecret is saber_secret, or web_secret when type=web.
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, saberSecret);
			if (StrUtil.isBlank(tokenInfo.getToken())) {
				log.error("获取学工系统token失败：token={}", tokenInfo.getToken());
				return "获取学工系统token失败";
			}
			// The key is the prefix, then a random UUID with dashes removed, then one random digit
			// character.
			String key = "xnnuOauth" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
			// The account is stored for 120 seconds, so the front end must redeem the key through
			// ssoLogin within that window.
			redisCache.setEx(key, account, 120L);
			returnUrl = returnUrl + "?key=" + key;

		} else {
			returnUrl = loginUrl;
		}
		log.info("returnUrl={}", returnUrl);
		// Both branches end in this redirect; the null return adds no body to it.
		response.sendRedirect(returnUrl);

		return null;
	}

}
