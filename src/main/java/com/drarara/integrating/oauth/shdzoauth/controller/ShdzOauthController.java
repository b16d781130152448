/*
 * Logs users in through an external OAuth provider and, once the user is known, redirects them to
 * the front end with a short-lived Redis key; the logout handlers only redirect to configured
 * portal pages. Every handler reads the "shdz_oauth" configuration JSON on each call and returns
 * an error message string when something is missing or fails, or null after it has sent a
 * redirect. The PC login handler is called twice: first without a code, it stores a random state
 * in the session and redirects to the authorize URL; then, with code and state, it checks and
 * consumes that state, exchanges the code for an access token, reads the user info and gets a
 * system token. The mobile handler branches on which request parameter is present: none starts
 * authorization, "code" trades it for an openid and a token, and "paramsvalue" fetches the user
 * and issues the Redis key.
 */
package com.drarara.integrating.oauth.shdzoauth.controller;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.oauth.shdzoauth.utils.ShdzOauthUtil;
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
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对接oauth授权认证
 */
@RestController
@AllArgsConstructor
@RefreshScope
@RequestMapping("/v1/openApi/shdzOauth/")
@Slf4j
@Api(value = "Oauth认证授权", tags = "Oauth认证授权")
public class ShdzOauthController {


	/**
	 * Holds the logged-in account under a random key for 60 seconds, so the redirect URL carries
	 * only the key and not the account itself.
	 */
	private BladeRedis redisCache;

	/**
	 * 日志中只标明密钥是否已配置，不输出其内容
	 */
	private static String mask(String value) {
		// Null, empty or whitespace values are returned as they are, so the log still shows that a
		// secret is missing; any other value is replaced with asterisks.
		return StrUtil.isBlank(value) ? value : "******";
	}


	/**
	 * pc端对接oauth认证
	 */
	@ApiLog("对接oauth授权登录")
	@ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
	@RequestMapping("login")
	public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String account;
		String accessToken;
		Map<String, String> params;

		// A present code means this request is the provider's callback; an absent code means a
		// login is starting.
		String parameterCode = request.getParameter("code");

		String parameterType = request.getParameter("type");

		String returnUrl = "";

		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("shdz_oauth");
		if (oauth == null) {
			return "请检查第三方配置oauth是否开启";
		}
		String grantType = oauth.getStr("grant_type");
		String clientId = oauth.getStr("client_id");
		String secret = oauth.getStr("secret");

		String clientIdWeb = oauth.getStr("client_id_web");
		String secretWeb = oauth.getStr("secret_web");

		String getAccessTokenUrl = oauth.getStr("get_access_token_url");
		String getUserInfoUrl = oauth.getStr("get_user_info_url");
		String redirectUri = oauth.getStr("redirect_uri");

		// The type is carried through the provider so the callback picks the same client settings;
		// with no type, the text "null" is appended and the default PC settings apply.
		redirectUri = redirectUri + "?type=" + parameterType;

		String authorizeUrl = oauth.getStr("authorize_url");
		String webSecret = oauth.getStr("web_secret");
		String saberSecret = oauth.getStr("saber_secret");

		String saberUrl = oauth.getStr("saber_url");//前端回调地址通用配置

		String webUrl = oauth.getStr("web_url");//前端回调地址配置

		// The saber settings are the default; only the exact type "web" switches the client id,
		// secret, return URL and system secret together.
		returnUrl = saberUrl;

		if ("web".equals(parameterType)) {
			clientId = clientIdWeb;
			secret = secretWeb;
			returnUrl = webUrl;
			saberSecret = webSecret;
		}

		if (StrUtil.isNotBlank(parameterCode)) {

			// Passing false means no session is created on the callback; the state is removed
			// before it is compared, so each state can be used only once, even when the check
			// fails.
			HttpSession session = request.getSession(false);
			Object expectedState = session == null ? null : session.getAttribute("shdzOauthState");
			if (session != null) {
				session.removeAttribute("shdzOauthState");
			}
			// A missing session, a missing stored state or a state that differs from the request
			// parameter all reject the callback.
			if (expectedState == null || !StrUtil.equals(expectedState.toString(), request.getParameter("state"))) {
				return "state校验失败";
			}

			if (StrUtil.hasBlank(grantType, clientId, secret, redirectUri, getAccessTokenUrl, returnUrl)) {
				log.error("grantType={},clientId={},secret={},redirectUri={},getAccessTokenUrl={},returnUrl={}", grantType, clientId, mask(secret), redirectUri, getAccessTokenUrl, returnUrl);
				return "请检查第三方配置shdz_oauth的参数配置";
			}
			// These are HTTP Basic credentials: client id "a" and secret "b" give "a:b", which
			// encodes to "YTpi" and the header "Basic YTpi". getBytes uses the platform default
			// charset.
			String clientIdSecret = clientId + ":" + secret;

			String base64 = Base64.getEncoder().encodeToString(clientIdSecret.getBytes());

			String authorization = "Basic " + base64;
			params = new HashMap<>();
			params.put("grant_type", grantType);
			params.put("code", parameterCode);
			params.put("redirect_uri", redirectUri);
			params.put("client_id", clientId);
			//请求接口获取用户token
			JSONObject jsonObject = ShdzOauthUtil.getOauthToken(getAccessTokenUrl, params, authorization);
			if (jsonObject == null) return "获取用户token失败";

			// Concatenating with "" turns a missing field into the text "null", which is why the
			// next check also tests for "null".
			accessToken = jsonObject.get("access_token") + "";
			//从返回的内容中获取我们需要的信息
			if (StrUtil.isBlank(accessToken) || StrUtil.equals("null", accessToken)) return "获取用户token为空";

			JSONObject userInfo = ShdzOauthUtil.getUserInfo(getUserInfoUrl, accessToken);
			if (userInfo == null) return "获取登录用户信息失败";
			// The account number is read from the user info field "code".
			account = userInfo.get("code") + "";
			if (StrUtil.isBlank(account) || StrUtil.equals("null", account)) return "获取用户工号为空";

			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, saberSecret);
			if (StrUtil.isBlank(tokenInfo.getToken())) {
				log.error("获取学工系统token失败：token={}", tokenInfo.getToken());
				return "获取学工系统token失败";
			}


			// The key is the prefix, 32 hex characters from a UUID without dashes, and a random
			// numeric suffix.
			String key = "shdzOauth" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();

			redisCache.setEx(key, account, 60L);

			returnUrl = returnUrl + "?key=" + key;

		} else {
			// The state is stored in the session, creating one if needed, before the redirect, so
			// the callback can compare against it.
			String state = UUID.randomUUID().toString().replaceAll("-", "");
			request.getSession().setAttribute("shdzOauthState", state);
			returnUrl = authorizeUrl + "?response_type=code&client_id=" + clientId + "&state=" + state + "&redirect_uri=" + redirectUri;
		}

		log.info("returnUrl={}", returnUrl);
		// Returning null after sendRedirect leaves the redirect as the whole response.
		response.sendRedirect(returnUrl);
		return null;
	}


	/**
	 * PC端对接oauth退出
	 */
	@ApiLog("PC端对接oauth退出")
	@ApiOperation(value = "PC端对接oauth退出", notes = "PC端对接oauth退出")
	@RequestMapping("logout")
	public String logout(HttpServletResponse response) throws IOException {

		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("shdz_oauth");
		if (oauth == null) {
			return "请检查第三方配置oauth是否开启";
		}

		// Logout only redirects to the configured portal home page; no local session or Redis data
		// is cleared here.
		String portalHomeUrl = oauth.getStr("portal_home_url");

		log.info("portalHomeUrl={}", portalHomeUrl);
		response.sendRedirect(portalHomeUrl);
		return null;
	}




	/**
	 * 移动端对接oauth认证
	 */
	@ApiLog("移动端对接oauth授权登录")
	@ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
	@GetMapping("/appLogin/{type}")
	public String authorize(HttpServletRequest request, HttpServletResponse response, @PathVariable("type") String type) {

		String code = request.getParameter("code");
		String paramsvalue = request.getParameter("paramsvalue");
		// These stay blank unless the type is exactly "stuwork", so any other type fails the blank
		// check below.
		String clientIdApp = "";
		String secretApp = "";
		String appUrl = "";
		String appSecret = "";

		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("shdz_oauth");
		if (oauth == null) {
			return "请检查第三方配置oauth是否开启";
		}
		String clientIdAppStuwork = oauth.getStr("client_id_app_stuwork");
		String secretAppStuwork = oauth.getStr("secret_app_stuwork");
		String appUrlStuwork = oauth.getStr("app_url_stuwork");
		String appSecretStuwork = oauth.getStr("app_secret_stuwork");
		String getAppPutTokenUrl = oauth.getStr("app_put_token_url");
		String appAuthOpenidUrl = oauth.getStr("app_auth_openid_url");
		String getAppPutUserInfoUrl = oauth.getStr("app_put_user_info_url");

		String domain = oauth.getStr("domain");
		// For example, domain "X/" with type "stuwork" gives the redirect URI "X/stuwork".
		String redirectUri = domain + type;

		if ("stuwork".equals(type)) {
			clientIdApp = clientIdAppStuwork;
			secretApp = secretAppStuwork;
			appUrl = appUrlStuwork;
			appSecret = appSecretStuwork;
		}
		String returnUrl;
		if (StrUtil.hasBlank(clientIdApp, secretApp, appUrl, appSecret, redirectUri)) {
			log.error("clientIdApp={},secretApp={},appUrl={},appSecret={},redirectUri={},getAppPutTokenUrl={},appAuthOpenidUrl={},getAppPutUserInfoUrl={}",
				clientIdApp, mask(secretApp), appUrl, mask(appSecret), redirectUri, getAppPutTokenUrl, appAuthOpenidUrl, getAppPutUserInfoUrl);
			return "请检查第三方配置shdz_oauth的参数配置";
		}
		// paramsvalue is checked before code, so a request that carries both takes the user-info
		// branch.
		if (StrUtil.isNotBlank(paramsvalue)) {
			Map<String, String> params = new HashMap<>();
			params.put("paramsvalue", paramsvalue);
			JSONObject userInfo = ShdzOauthUtil.postData(getAppPutUserInfoUrl, params);
			// The response must have the string "true" in "state" and a "data" object; otherwise
			// the login is rejected.
			if (userInfo == null || !"true".equals(userInfo.getStr("state")) || userInfo.getJSONObject("data") == null)
				return "获取登录用户信息失败";
			String account = userInfo.getJSONObject("data").get("account") + "";
			if (StrUtil.isBlank(account) || StrUtil.equals("null", account)) return "获取用户工号为空";

			// Unlike the PC flow, this uses the app secret of the chosen type to get the system
			// token.
			TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, appSecret);
			if (StrUtil.isBlank(tokenInfo.getToken())) {
				log.error("获取学工系统token失败：token={}", tokenInfo.getToken());
				return "获取学工系统token失败";
			}

			String key = "shdzOauth" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();

			redisCache.setEx(key, account, 60L);

			returnUrl = appUrl + "?key=" + key;
		} else if (StrUtil.isNotBlank(code)) {

			// The code is exchanged for an openid, with the app id and secret sent as form
			// parameters.
			String getOpenIdUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";

			//用code换取openid
			Map<String, String> params = new HashMap<>();

			params.put("appid", clientIdApp);
			params.put("secret", secretApp);
			params.put("grant_type", "authorization_code");
			params.put("code", code);
			//获取openid
			JSONObject jsonObject = ShdzOauthUtil.postData(getOpenIdUrl, params);
			if (jsonObject == null) return "获取用户openid失败";

			String openid = jsonObject.get("openid") + "";
			if (StrUtil.isBlank(openid) || StrUtil.equals("null", openid)) return "获取用户openid为空";


			//获取适配微信token实体
			Map<String, String> params2 = new HashMap<>();
			// The credentials for the school token request are fixed in code, not read from the
			// configuration.
			params2.put("AppId", "YOUR_APP_ID");
			params2.put("AppKey", "YOUR_APP_KEY");
			//请求接口获取用户token
			JSONObject jsonObject2 = ShdzOauthUtil.postData(getAppPutTokenUrl, params2);
			if (jsonObject2 == null) return "获取学校移动端认证token失败";

			String token = jsonObject2.get("token") + "";
			if (StrUtil.isBlank(token) || StrUtil.equals("null", token)) return "获取学校移动端认证token为空";

			// The token, openid and this handler's own redirect URI are all passed on to the
			// configured openid authentication URL.
			returnUrl = appAuthOpenidUrl + "?token=" + token + "&openid=" + openid + "&redirectUri=" + redirectUri;

		} else {

			// With neither code nor paramsvalue, the user is sent to the authorization page with
			// scope snsapi_base, which asks only for the openid, and a fixed state value.
			returnUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?" +
				"appid=" + clientIdApp + "&" +
				"redirect_uri=" + redirectUri + "&" +
				"response_type=code&" +
				"scope=snsapi_base&" +
				"state=STATE#wechat_redirect";
		}

		// An IOException from the redirect is printed and swallowed here, while the other handlers
		// declare it; null is returned in either case.
		try {
			log.info("returnUrl={}", returnUrl);
			response.sendRedirect(returnUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * 移动端对接oauth退出
	 */
	@ApiLog("移动端对接oauth退出")
	@ApiOperation(value = "移动端对接oauth退出", notes = "移动端对接oauth退出")
	@RequestMapping("appLogout")
	public String appLogout(HttpServletResponse response) throws IOException {

		JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("shdz_oauth");
		if (oauth == null) {
			return "请检查第三方配置oauth是否开启";
		}

		// Mobile logout likewise only redirects to the configured app portal page.
		String appPortalHomeUrl = oauth.getStr("app_portal_home_url");

		log.info("appPortalHomeUrl={}", appPortalHomeUrl);

		response.sendRedirect(appPortalHomeUrl);

		return null;
	}
}
