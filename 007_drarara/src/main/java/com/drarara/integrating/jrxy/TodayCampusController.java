/*
 * Sends the browser to an external OAuth2 authorize page and handles the callback that trades the
 * returned code for an access token. Both endpoints read client settings from the third-party
 * config entry keyed "jrxy" and return a plain-text message instead of going on when that entry is
 * missing. The authorize step fills placeholder words in a template URL. The callback posts the
 * credentials and code to the token endpoint, parses the reply as URL query parameters, and logs
 * the token fields without returning or storing them.
 */
package com.drarara.integrating.jrxy;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.jrxy.utils.CampusConstant;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.UrlParamAndMapConversUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 今日校园对接
 */
@RestController
@RequestMapping("/v1/openApi/todayCampus")
@Api(value = "今日校园", tags = "今日校园对接api")
public class TodayCampusController {
	private static final Logger log = LoggerFactory.getLogger(TodayCampusController.class);

	@ApiLog("今日校园，请求授权")
	@ApiOperation(value = "今日校园，请求授权", notes = "今日校园，请求授权")
	@GetMapping("/authorize")
	public String authorize(HttpServletRequest request, HttpServletResponse response) {
		// The state value goes to the provider unchanged so it comes back on the callback; a
		// missing state becomes an empty string below.
		String state = request.getParameter("state");
		String url = CampusConstant.GET_AUTHORIZE_URL;
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("jrxy");
		if (jsonObjectByCode == null) {
			return "请检查第三方配置--今日校园- 是否开启";
		}
		String redirectUri = jsonObjectByCode.getStr("redirect_uri");
		String clientId = jsonObjectByCode.getStr("client_id");
		// A blank client id or redirect URI would produce an unusable authorize URL, so the
		// request stops here with a message.
		if (StrUtil.hasBlank(redirectUri, clientId)) {
			return "请检查第三方配置--今日校园- client_id,和redirect_uri 参数不能为空";
		}
		// String.replace swaps every occurrence of the literal words clientId, redirectUri and
		// STATE in the template; the redirect URI is URL-encoded before it goes in.
		url = url.replace("clientId", clientId)
				.replace("redirectUri", URLUtil.encode(redirectUri))
				.replace("STATE", StrUtil.nullToEmpty(state));
		// After sendRedirect the method returns null so no body is written; an IOException is only
		// logged, and null is still returned.
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			log.error("今日校园，请求授权跳转失败", e);
		}
		return null;
	}
	@ApiLog("今日校园，授权回调")
	@ApiOperation(value = "今日校园，授权回调" , notes = "今日校园，授权回调")
	@PostMapping("/redirectUrl")
	public String redirectUrl(HttpServletRequest request, HttpServletResponse response) {
		String code = request.getParameter("code");
		String state = request.getParameter("state");
		log.info("code={},state={}", code, state);
		JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("jrxy");
		if (jsonObjectByCode == null) {
			return "请检查第三方配置--今日校园- 是否开启";
		}
		String clientId = jsonObjectByCode.getStr("client_id");
		String clientSecret = jsonObjectByCode.getStr("client_secret");
		String redirectUri =jsonObjectByCode.getStr("redirect_uri");

		// Capacity 8 leaves room for the five form fields without a resize.
		Map<String, Object> map = new HashMap<>(8);
		map.put("grant_type", "authorization_code");
		map.put("client_id", clientId);
		map.put("client_secret", clientSecret);
		map.put("code", code);
		map.put("redirect_uri", redirectUri);
		// Hutool's post with a map sends these entries as a form-encoded body.
		String params = HttpUtil.post(CampusConstant.POST_TOKEN_URL, map);
		if (StrUtil.isBlank(params)) {
			return "请求错误";
		}
		// The reply body is read as a query string, so "access_token=abc&expires_in=7200" gives
		// map entries access_token=abc and expires_in=7200; each value is cast to String.
		Map<String, Object> urlParams = UrlParamAndMapConversUtil.getUrlParams(params);
		String accessToken = (String) urlParams.get("access_token");
		String tokenType = (String)urlParams.get("token_type");
		String expiresIn = (String)urlParams.get("expires_in");
		String scope = (String)urlParams.get("scope");
		// Logs only whether a token came back, not the token itself.
		log.info("hasAccessToken={},expiresIn={},tokenType ={},scope={}", StrUtil.isNotBlank(accessToken), expiresIn, tokenType, scope);
		// Returns "success" whenever the reply body was non-blank, even if it held no
		// access_token.
		return "success";
	}

	// 向今日校园推送消息（按标签发送），sign 为 accessToken + schoolCode + userId 的 MD5
	public void sendMessage(HttpServletRequest request, HttpServletResponse response) {
		String appId = "";
		String accessToken = "";
		String schoolCode = "";
		String userId= "";
		String sign = MD5.create().digestHex(accessToken + schoolCode + userId);
		String url = "";
		String subject = "";
		String content = "";
		String tagId = "";


		// The receivers list holds one entry, a map with the single userId.
		List<Map<String, String>> list = new ArrayList<>();
		Map<String, String> users = new HashMap<>(2);
		users.put("userId", userId);
		list.add(users);
		Map<String, Object> map = new HashMap<>(14);
		map.put("appId", appId);
		map.put("subject", subject);
		map.put("content", content);
		map.put("sendType", 2);
		map.put("tagId", tagId);
		map.put("sendNow", 1);
		map.put("schoolCode", schoolCode);
		map.put("sign", sign);
		map.put("mobileUrl", url);
		map.put("receivers", list);
		// The request carries appId and accessToken as headers, declares a UTF-8 JSON content
		// type, and the reply body is only logged.
		HttpRequest post = HttpUtil.createPost(url);
		post.form();
		post.header("appId", appId);
		post.header("accessToken", accessToken);
		post.contentType("application/json");
		post.charset("UTF-8");
		HttpResponse response2 = post.execute();
		String resultMsg = response2.body();
		log.info("resultMsg={}", resultMsg);
	}
}
