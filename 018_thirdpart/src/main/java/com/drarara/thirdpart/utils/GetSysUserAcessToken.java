/*
 * Gets OAuth tokens for an account through the third-party grant and caches them in Redis with a
 * lifetime of 3000 under three keys: the full response, the access token and the refresh token.
 * Spring sets the AES key, Redis cache and auth client through instance setters into static
 * fields, so the static methods work only after the bean exists. On a cache miss, the account is
 * AES-encrypted with the configured key and sent as the account parameter. The methods differ in
 * which cached entry they check and in what they return.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.constant.CommonConstant;
import com.drarara.thirdpart.feign.IAuthTokenClient;

import org.springblade.core.jwt.AesUtil;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class GetSysUserAcessToken {

	private static String aesKey;

	/**
	 * Spring does not inject static fields directly, so the value goes through this instance
	 * setter.
	 */
	@Value("${aes.encode.key}")
	public void setAesKey(String aesKey) {
		GetSysUserAcessToken.aesKey = aesKey;
	}

	private static BladeRedis redisCache;

	@Autowired
	public void setRedisCache(BladeRedis redisCache) {
		GetSysUserAcessToken.redisCache = redisCache;
	}

	private static IAuthTokenClient iAuthTokenClient;

	@Autowired
	public void setiAuthTokenClient(IAuthTokenClient iAuthTokenClient) {
		GetSysUserAcessToken.iAuthTokenClient = iAuthTokenClient;
	}

	static String clientId;
	static String clientSecret;

	public static TokenInfo getTokenInfo(String account) {
		TokenInfo tokenInfo = new TokenInfo();
		// On a cache hit, expire is set to the fixed 3000 used as the cache lifetime, not to the
		// time actually remaining.
		String s = redisCache.get(CommonConstant.ACCESS_TOKEN_KEY.concat(account));
		if (StrUtil.isNotEmpty(s)) {
			tokenInfo.setToken(s);
			tokenInfo.setExpire(3000);
		} else {
			String realPsd = AesUtil.aesEncrypt(account, aesKey);

			JSONObject obj = iAuthTokenClient.thirdpartGetToken(realPsd, CommonConstant.GRANT_TYPE, CommonConstant.SCOPE);

			if (obj != null) {
				// The whole response is stored even when it has no access_token, such as a
				// fallback error object. getLoginTokenInfo still fetches again because it checks
				// for access_token.
				redisCache.setEx(CommonConstant.INFO_TOKEN_KEY.concat(account), obj, 3000L);
			}

			// If there is no access_token, tokenInfo is returned with no token set rather than as
			// null.
			if (obj != null && StrUtil.isNotBlank(obj.getString("access_token"))) {
				redisCache.setEx(CommonConstant.ACCESS_TOKEN_KEY.concat(account), obj.getString("access_token"), 3000L);
				tokenInfo.setToken(obj.getString("access_token"));
				tokenInfo.setExpire(3000);
			}
			if (obj != null && StrUtil.isNotBlank(obj.getString("refresh_token"))) {
				redisCache.setEx(CommonConstant.REFRESH_TOKEN_KEY.concat(account), obj.getString("refresh_token"), 3000L);
			}

		}
		return tokenInfo;
	}

    /**
     * Same lookup as getTokenInfo, but returns JSON. On a hit only the two tokens are filled, and
     * refresh_token may be null if its entry expired or was never stored.
     */
    public static JSONObject getToken(String account) {
		JSONObject tokenInfo = new JSONObject();
        String s = redisCache.get(CommonConstant.ACCESS_TOKEN_KEY.concat(account));
        if (StrUtil.isNotEmpty(s)) {
			tokenInfo.put("access_token", s);
			tokenInfo.put("refresh_token", redisCache.get(CommonConstant.REFRESH_TOKEN_KEY.concat(account)));
        } else {
			String realPsd = AesUtil.aesEncrypt(account, aesKey);

			// On a miss, the auth response itself is returned, including any fallback errorCode
			// and errorMsg fields.
			tokenInfo = iAuthTokenClient.thirdpartGetToken(realPsd, CommonConstant.GRANT_TYPE, CommonConstant.SCOPE);

			if (tokenInfo != null) {
				redisCache.setEx(CommonConstant.INFO_TOKEN_KEY.concat(account), tokenInfo, 3000L);
			}

			if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("access_token"))) {
				redisCache.setEx(CommonConstant.ACCESS_TOKEN_KEY.concat(account), tokenInfo.getString("access_token"), 3000L);
            }
			if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("refresh_token"))) {
				redisCache.setEx(CommonConstant.REFRESH_TOKEN_KEY.concat(account), tokenInfo.getString("refresh_token"), 3000L);
			}

        }
		return tokenInfo;
    }

	/**
	 * Checks the cached full response instead of the access-token key, so a hit returns every
	 * field of the original auth response.
	 */
	public static JSONObject getLoginTokenInfo(String account) {
		JSONObject tokenInfo = redisCache.get(CommonConstant.INFO_TOKEN_KEY.concat(account));
		if (tokenInfo != null && StrUtil.isNotEmpty(tokenInfo.getString("access_token"))) {
			// 缓存中的token信息可用，直接返回
		} else {
			String realPsd = AesUtil.aesEncrypt(account, aesKey);

			tokenInfo = iAuthTokenClient.thirdpartGetToken(realPsd, CommonConstant.GRANT_TYPE, CommonConstant.SCOPE);

			if (tokenInfo != null) {
				redisCache.setEx(CommonConstant.INFO_TOKEN_KEY.concat(account), tokenInfo, 3000L);
			}
			if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("access_token"))) {
				redisCache.setEx(CommonConstant.ACCESS_TOKEN_KEY.concat(account), tokenInfo.getString("access_token"), 3000L);
			}
			if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("refresh_token"))) {
				redisCache.setEx(CommonConstant.REFRESH_TOKEN_KEY.concat(account), tokenInfo.getString("refresh_token"), 3000L);
			}
		}
		return tokenInfo;
	}

	/**
	 * Always calls the auth service and caches nothing, so each call requests new tokens.
	 */
	public static JSONObject getCasLoginTokenInfo(String account) {
		String realPsd = AesUtil.aesEncrypt(account, aesKey);
		return iAuthTokenClient.thirdpartGetToken(realPsd, CommonConstant.GRANT_TYPE, CommonConstant.SCOPE);
	}
}
