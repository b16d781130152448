/*
 * Calls Chaoxing's two OAuth endpoints and keeps the resulting tokens in Redis.
 * getAccessTokenByCode exchanges a login code for tokens and caches the access and refresh tokens
 * under code-based keys. getUserByAccessToken posts the access token to fetch the user's profile.
 * saveAccountToken then copies the code-keyed tokens to account-based keys, so it has to run after
 * the exchange and within the 3500-second life of those entries. Redis is reached through static
 * fields that Spring fills via the setters below.
 */
package com.drarara.integrating.chaoxingcas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * @Description: 超星请求工具类
 */
@Component
public class ChaoXingTokenUtils {

	private static final Logger log = LoggerFactory.getLogger(ChaoXingTokenUtils.class);

	/**
	 * Static so the static methods can reach it; it stays null until Spring has created this
	 * component and called the setter, and any call before that fails.
	 */
	private static BladeRedis bladeRedis;

	private static JdbcTemplate jdbcTemplate;

	@Autowired
	public void setBladeRedis(BladeRedis service) {
		bladeRedis = service;
	}

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbc) {
		jdbcTemplate = jdbc;
	}


	/**
	 * 根据code获取用户token
	 *
	 * @return token
	 */
	public static Map<String, String> getAccessTokenByCode(String code, String clientId, String clientSecret) {
		//先根据code获取用户token
		Map<String, Object> param = new HashMap<>(4);
		param.put("appid", clientId);
		param.put("secret", clientSecret);
		param.put("code", code);
		param.put("grant_type", "authorization_code");
		// The parameters are sent as form fields; grant_type is fixed to authorization_code, which
		// is the code-for-token exchange.
		String resultToken = HttpUtil.post(ChaoXingConstant.CHAO_XING_API_ACCESS_TOKEN_URL, param);
		JSONObject tokenJsonObject = JSONUtil.parseObj(resultToken);
		log.info("用code 换取token完成");
		// 异常验证
		if (tokenJsonObject == null || tokenJsonObject.containsKey("describe")) {
			log.error("根据token获取用户信息出错，错误信息：{}", tokenJsonObject);
			return null;
		}
		String accessToken = tokenJsonObject.getStr("access_token");
		String expiresTime = tokenJsonObject.getStr("expires_time");
		String refreshToken = tokenJsonObject.getStr("refresh_token");
		String openid = tokenJsonObject.getStr("openid");
		String scope = tokenJsonObject.getStr("scope");
		// 空验证
		if (!StrUtil.hasBlank(accessToken) && !StrUtil.hasBlank(refreshToken)) {
			bladeRedis.setEx(ChaoXingConstant.CHAO_XING_ACCESS_TOKEN_PREFIX_CODE.concat(code), accessToken, 3500L);
			bladeRedis.setEx(ChaoXingConstant.CHAO_XING_REFRESH_TOKEN_PREFIX_CODE.concat(code), refreshToken, 3500L);
		}
		Map<String, String> resultMap = new HashMap<>();
		resultMap.put("accessToken", accessToken);
		resultMap.put("expiresTime", expiresTime);
		resultMap.put("refreshToken", refreshToken);
		resultMap.put("openid", openid);
		resultMap.put("scope", scope);
		return resultMap;
	}

	/**
	 * 根据accessToken获取用户信息
	 *
	 * @return 用户信息
	 */
	public static JSONObject getUserByAccessToken(String accessToken, String openid, String state, String expiresTime) {
		//根据accessToken请求用户信息
		Map<String, Object> param = new HashMap<>(4);
		param.put("access_token", accessToken);
		param.put("openid", openid);
		param.put("state", state);
		param.put("expires_time", expiresTime);
		String resultUser = HttpUtil.post(ChaoXingConstant.CHAO_XING_API_USER_URL, param);
		JSONObject userJsonObject = JSONUtil.parseObj(resultUser);
		log.info("用 accessToken 获取用户信息,返回的的json={}", userJsonObject);
		// 验证返回信息
		if (userJsonObject == null || userJsonObject.containsKey("msg")) {
			log.error("根据token获取用户信息出错，错误信息：{}", userJsonObject);
			return null;
		}
		return userJsonObject;
	}

	/**
	 * 存储
	 */
	public static void saveAccountToken(String code, String account) {
		// 缓存
		if (bladeRedis.exists(ChaoXingConstant.CHAO_XING_ACCESS_TOKEN_PREFIX_CODE.concat(code))) {
			String accessToken = bladeRedis.get(ChaoXingConstant.CHAO_XING_ACCESS_TOKEN_PREFIX_CODE.concat(code)) + "";
			bladeRedis.setEx(ChaoXingConstant.CHAO_XING_ACCESS_TOKEN_PREFIX.concat(account), accessToken, 3500L);
		}
		// 保存refreshToken
		if (bladeRedis.exists(ChaoXingConstant.CHAO_XING_REFRESH_TOKEN_PREFIX_CODE.concat(code))) {
			String refreshToken = bladeRedis.get(ChaoXingConstant.CHAO_XING_REFRESH_TOKEN_PREFIX_CODE.concat(code)) + "";
			// The refresh token lives 604800 seconds (60*60*24*7, seven days) under the refresh
			// prefix plus the account, against 3500 seconds for the access token.
			bladeRedis.setEx(ChaoXingConstant.CHAO_XING_REFRESH_TOKEN_PREFIX_CODE.concat(account), refreshToken, 60 * 60 * 24 * 7L);
		}
	}


}
