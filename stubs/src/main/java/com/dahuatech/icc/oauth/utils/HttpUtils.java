/*
 * Stand-in for the Dahua ICC SDK's HTTP helper, which the only served java-sdk-oauth (1.0.9)
 * lacks (its DefaultClient reads one global IccProfile instead of per-call settings). It signs in
 * to the ICC platform with the password grant of the given settings, then sends the JSON body to
 * the path with the bearer token; the answer's body is the response's result. Served by
 * stubs/DormServer.java or a real ICC platform's gateway.
 */
package com.dahuatech.icc.oauth.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.dahuatech.hutool.http.Method;
import com.dahuatech.icc.oauth.http.IccResponse;
import com.dahuatech.icc.oauth.model.v202010.OauthConfigUserPwdInfo;

import java.util.Map;

public class HttpUtils {

	public static final String TOKEN_PATH = "/evo-apigw/oauth/token";

	public static <T extends IccResponse> T executeJson(String path, Map body, Map<String, String> headers, Method method,
														OauthConfigUserPwdInfo config, Class<T> responseClass) throws Exception {
		JSONObject login = new JSONObject();
		login.set("grant_type", "password");
		login.set("username", config.getUsername());
		login.set("password", config.getPassword());
		login.set("client_id", config.getClientId());
		login.set("client_secret", config.getClientSecret());
		String tokenBody;
		try (HttpResponse tokenResponse = HttpRequest.post(config.baseUrl() + TOKEN_PATH).body(login.toString()).execute()) {
			tokenBody = tokenResponse.body();
			if (!tokenResponse.isOk()) {
				throw new IllegalStateException("ICC login failed: " + tokenBody);
			}
		}
		String token = JSONUtil.parseObj(tokenBody).getByPath("data.access_token", String.class);
		HttpRequest request = HttpRequest.of(config.baseUrl() + path).method(cn.hutool.http.Method.valueOf(method.name()))
			.header("Authorization", "bearer " + token);
		if (headers != null) {
			request.addHeaders(headers);
		}
		if (body != null) {
			request.body(JSONUtil.toJsonStr(body));
		}
		T response = responseClass.newInstance();
		try (HttpResponse answer = request.execute()) {
			response.setResult(answer.body());
			response.setSuccess(answer.isOk());
			response.setCode(String.valueOf(answer.getStatus()));
		}
		return response;
	}
}
