/*
 * Obtains platform tokens and caches them in Redis. getAccessTokenByCode exchanges an
 * authorization code and parks both tokens under code-keyed entries. saveAccountToken copies those
 * entries to account-keyed entries. getAccessToken reads the account-keyed entries and falls back
 * to a refresh-token grant when the access token has expired. getUserByAccessToken resolves a
 * token to the user's outid. The Redis client is a static field filled by Spring's setter
 * injection, so the static methods work only after the bean has been created.
 */
package com.drarara.integrating.wmxy.utils;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 完美校园接口utils
 */
@Component
public class WanXiaoTokenUtils {

	private static final Logger log = LoggerFactory.getLogger(WanXiaoTokenUtils.class);


	/**
	 * Static so the static helpers can reach it; it stays null until Spring calls the setter
	 * below.
	 */
	private static BladeRedis bladeRedis;

	@Autowired
	public void setBladeRedis(BladeRedis bladeRedis) {
		WanXiaoTokenUtils.bladeRedis = bladeRedis;
	}

	/**
	 * 获取完美校园AccessToken
	 */
	public static String getAccessToken(String account, String clientId, String clientSecret) {
		// A non-blank cached access token is returned with no network call; it lives 3500 seconds
		// after being stored.
		String accessToken = Convert.toStr(bladeRedis.get(WanXiaoConstant.WMXY_ACCESS_TOKEN_PREFIX.concat(account)));
		if (StrUtil.isNotBlank(accessToken)) {
			return accessToken;
		}
		String refreshToken = Convert.toStr(bladeRedis.get(WanXiaoConstant.WMXY_REFRESH_TOKEN_PREFIX.concat(account)));
		if (StrUtil.isBlank(refreshToken)) {
			//需要重新登录重定向使用 code 换token的方式获取新的 token
			return null;
		}
		return getNewAccessToken(refreshToken, account, clientId, clientSecret);
	}

	/**
	 * 根据刷新token获取新的accessToken
	 * accessToken 缓存3500秒，refreshToken 缓存604800秒
	 */
	private static String getNewAccessToken(String refreshToken, String account, String clientId, String clientSecret) {
		Map<String, Object> map = new HashMap<>(4);
		map.put("client_id", clientId);
		map.put("client_secret", clientSecret);
		map.put("grant_type", "refresh_token");
		map.put("refresh_token", refreshToken);
		// The token endpoint takes form fields, and grant_type picks the refresh grant here versus
		// the code grant below.
		String resultToken = HttpUtil.post(WanXiaoConstant.WAN_XIAO_API_ACCESS_TOKEN_URL, map);
		JSONObject jsonObject = JSON.parseObject(resultToken);
		log.info("根据刷新token获取新的accessToken ,返回的的json={}", jsonObject);
		// Success means the reply parsed to an object without errorCode; fastjson returns null for
		// null or empty text, which goes to the error branch.
		if (jsonObject != null && !jsonObject.containsKey("errorCode")) {
			String newAccessToken = jsonObject.getString("access_token");
			String newRefreshToken = jsonObject.getString("refresh_token");
			//直接存储新的token和刷新token
			if (StrUtil.isNotBlank(newAccessToken) && StrUtil.isNotBlank(newRefreshToken)) {
				// Both tokens are stored only when both are present, but newAccessToken is
				// returned either way, so it may be null or not cached.
				bladeRedis.setEx(WanXiaoConstant.WMXY_ACCESS_TOKEN_PREFIX
					.concat(account), newAccessToken, 3500L);
				// 604800 seconds is 7 days (7 × 86400), so one refresh token outlives many
				// 3500-second access tokens.
				bladeRedis.setEx(WanXiaoConstant.WMXY_REFRESH_TOKEN_PREFIX
					.concat(account), newRefreshToken, 604800L);
			}
			return newAccessToken;
		} else {
			log.error("根据刷新token获取新的accessToken，错误信息：{}", jsonObject);
		}
		return null;
	}

	/**
	 * 使用code 换token的方式获取新的 token
	 */
	public static String getAccessTokenByCode(String code, String clientId, String clientSecret, String redirectUri) {
		Map<String, Object> map = new HashMap<>(4);
		map.put("client_id", clientId);
		map.put("client_secret", clientSecret);
		map.put("code", code);
		map.put("redirect_uri", redirectUri);
		map.put("grant_type", "authorization_code");
		String resultToken = HttpUtil.post(WanXiaoConstant.WAN_XIAO_API_ACCESS_TOKEN_URL, map);
		JSONObject jsonObject = JSON.parseObject(resultToken);
		log.info("用code 换取token,返回的的json={}", jsonObject);
		if (jsonObject != null && !jsonObject.containsKey("errorCode")) {
			String newAccessToken = jsonObject.getString("access_token");
			String newRefreshToken = jsonObject.getString("refresh_token");
			//直接存储新的token和刷新token
			if (StrUtil.isNotBlank(newAccessToken) && StrUtil.isNotBlank(newRefreshToken)) {
				// Both code-keyed entries expire after 3500 seconds, so saveAccountToken must run
				// within that window to move them to the account keys.
				bladeRedis.setEx(WanXiaoConstant.WMXY_ACCESS_TOKEN_PREFIX_CODE
					.concat(code), newAccessToken, 3500L);
				bladeRedis.setEx(WanXiaoConstant.WMXY_REFRESH_TOKEN_PREFIX_CODE
					.concat(code), newRefreshToken, 3500L);
			}
			return newAccessToken;
		} else {
			log.error("根据token获取用户信息出错，错误信息：{}", jsonObject);
		}
		return null;
	}

	/**
	 * 根据accessToken获取用户信息
	 */
	public static String getUserByAccessToken(String accessToken) {
		String requestUrl = WanXiaoConstant.WAN_XIAO_API_USER_URL.concat("?access_token=").concat(accessToken);
		String str = HttpUtil.get(requestUrl);
		JSONObject jsonObject = JSON.parseObject(str);
		log.info("用 accessToken 获取用户信息,返回的的json={}", jsonObject);
		if (jsonObject != null && !jsonObject.containsKey("errorCode")) {
			// Only the outid field is returned, null if the reply lacks it; replies that fail to
			// parse or carry errorCode also yield null.
			return jsonObject.getString("outid");
		}
		log.error("根据token获取用户信息出错，错误信息：{}", jsonObject);
		return null;
	}

	/**
	 * 保存用户token
	 */
	public static void saveAccountToken(String code, String account) {
		//获取token
		if (bladeRedis.exists(WanXiaoConstant.WMXY_ACCESS_TOKEN_PREFIX_CODE
			.concat(code))) {
			// Appending "" turns the cached object into its string form.
			String accessToken = bladeRedis.get(WanXiaoConstant.WMXY_ACCESS_TOKEN_PREFIX_CODE
				.concat(code))+"";
			// The access token gets a fresh 3500-second lifetime under the account key, however
			// much of its code-keyed lifetime had passed.
			bladeRedis.setEx(WanXiaoConstant.WMXY_ACCESS_TOKEN_PREFIX
				.concat(account), accessToken, 3500L);
		}
		if (bladeRedis.exists(WanXiaoConstant.WMXY_REFRESH_TOKEN_PREFIX_CODE
			.concat(code))){
			String refreshToken = bladeRedis.get(WanXiaoConstant.WMXY_REFRESH_TOKEN_PREFIX_CODE
				.concat(code))+"";
			// The refresh token is promoted to a 7-day account key; the code-keyed copies are left
			// in place to expire on their own.
			bladeRedis.setEx(WanXiaoConstant.WMXY_REFRESH_TOKEN_PREFIX
				.concat(account), refreshToken, 604800L);
		}
	}
}
