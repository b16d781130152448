/*
 * Fetches an access_token from the campus app's OAuth endpoint using the appid and appsecret kept
 * in the "sxsf" third-party config; every failure path logs and returns null, so callers only need
 * a null check.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 示例高校APP获取access_token（第三方配置 sxsf 的 appid、appsecret）
 */
public class SxsfGetTokenUtils {

	private static final Logger log = LoggerFactory.getLogger(SxsfGetTokenUtils.class);

	/**
	 * The two {} placeholders are filled in order: appid, then appsecret.
	 */
	private static final String ACCESS_TOKEN_URL = "https://mp.campus.example/uc/api/oauth/access-token?appid={}&appsecret={}";

	/**
	 * @return access_token，失败时为null
	 */
	public static String getAccessToken() {
		JSONObject sxsf = ConfigNewUtils.getJsonObjectByCode("sxsf");
		// Both keys must be non-blank, and a missing config object is handled the same way.
		if (sxsf == null || StrUtil.hasBlank(sxsf.getStr("appid"), sxsf.getStr("appsecret"))) {
			log.error("请检查第三方配置示例高校APP的appid、appsecret");
			return null;
		}
		try {
			String body = HttpUtil.get(StrUtil.format(ACCESS_TOKEN_URL, sxsf.getStr("appid"), sxsf.getStr("appsecret")));
			JSONObject json = JSONUtil.parseObj(body);
			// The endpoint reports success as e == 0 and puts the token under d; a missing e reads
			// as -1 and so counts as a failure.
			if (json.getInt("e", -1) == 0 && json.getJSONObject("d") != null) {
				return json.getJSONObject("d").getStr("access_token");
			}
			log.error("获取示例高校APP access_token失败：e={},m={}", json.get("e"), json.get("m"));
		} catch (Exception e) {
			// Network and JSON parsing errors end here and also return null.
			log.error("获取示例高校APP access_token出错：{}", e.toString());
		}
		return null;
	}
}
