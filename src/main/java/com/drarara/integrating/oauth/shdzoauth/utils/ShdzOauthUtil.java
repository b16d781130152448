/*
 * Sends three OAuth calls through one private execute helper. The helper applies a 20-second
 * timeout and returns the parsed JSON object, or null for any failure.
 */
package com.drarara.integrating.oauth.shdzoauth.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 对接oauth认证的接口请求
 */
@Slf4j
public class ShdzOauthUtil {

	/**
	 * 用授权码换取用户token：表单POST，带 Authorization 请求头
	 *
	 * @return 返回结果，失败时为null
	 */
	public static JSONObject getOauthToken(String url, Map<String, String> params, String authorization) {
		// The parameters go into a form-encoded request body, unlike postData, which puts them on
		// the URL.
		return execute(HttpRequest.post(url).header("Authorization", authorization).formStr(params));
	}

	/**
	 * 用token获取登录用户信息
	 *
	 * @return 返回结果，失败时为null
	 */
	public static JSONObject getUserInfo(String url, String accessToken) {
		// On a GET, Hutool appends the form parameters to the query string, so the token travels
		// in the URL.
		return execute(HttpRequest.get(url).form("access_token", accessToken));
	}

	/**
	 * POST请求，参数拼在地址上
	 *
	 * @return 返回结果，失败时为null
	 */
	public static JSONObject postData(String url, Map<String, String> params) {
		// The query string built by toParams is appended to the URL, and the POST is sent with no
		// body.
		return execute(HttpRequest.post(HttpUtil.urlWithForm(url, HttpUtil.toParams(params), null, false)));
	}

	private static JSONObject execute(HttpRequest request) {
		try (HttpResponse response = request.timeout(20000).execute()) {
			String body = response.body();
			// A status outside 2xx and a body that is not a JSON object both give null, so callers
			// cannot tell them apart from a network error.
			if (!response.isOk() || !JSONUtil.isTypeJSONObject(body)) {
				log.error("接口{}返回异常：status={}", request.getUrl(), response.getStatus());
				return null;
			}
			return JSONUtil.parseObj(body);
		} catch (Exception e) {
			log.error("接口{}调用出错：{}", request.getUrl(), e.toString());
			return null;
		}
	}
}
