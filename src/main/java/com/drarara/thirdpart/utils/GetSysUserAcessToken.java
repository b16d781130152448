/*
 * Fetches access tokens from the auth service and caches them per account in Redis. Spring creates
 * the bean, and its setters copy the AES key, Redis client and Feign client into static fields, so
 * the static methods work only once the bean exists. Each caching method first looks in Redis. On
 * a miss it AES-encrypts the account, requests a token with the fixed grant type and scope, and
 * stores three entries under per-account keys, each with a lifetime of 3000: the whole response,
 * the access token and the refresh token. The two Cas methods skip Redis and return the raw
 * response.
 */
package com.drarara.thirdpart.utils;

import static com.drarara.thirdpart.constant.CommonConstant.ACCESS_TOKEN_KEY;
import static com.drarara.thirdpart.constant.CommonConstant.GRANT_TYPE;
import static com.drarara.thirdpart.constant.CommonConstant.INFO_TOKEN_KEY;
import static com.drarara.thirdpart.constant.CommonConstant.REFRESH_TOKEN_KEY;
import static com.drarara.thirdpart.constant.CommonConstant.SCOPE;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarara.thirdpart.feign.IAuthTokenClient;

import org.springblade.core.jwt.AesUtil;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * 统一管理获取sys接口acess token封装
 */
@Component
@RefreshScope
public class GetSysUserAcessToken {

    private static String aesKey;
    private static BladeRedis redisCache;
    private static IAuthTokenClient iAuthTokenClient;
    static String clientId;
    static String clientSecret;

    /**
     * Spring cannot inject static fields directly, so the injected value reaches the static field
     * through this instance setter.
     */
    @Value("${aes.encode.key}")
    public void setAesKey(String aesKey) {
        GetSysUserAcessToken.aesKey = aesKey;
    }

    @Autowired
    public void setRedisCache(BladeRedis redisCache) {
        GetSysUserAcessToken.redisCache = redisCache;
    }

    @Autowired
    public void setiAuthTokenClient(IAuthTokenClient iAuthTokenClient) {
        GetSysUserAcessToken.iAuthTokenClient = iAuthTokenClient;
    }

    /**
     * 获取当前登录用户TokenInfo
     *
     * @param account 用户账号
     * @return TokenInfo
     */
    public static TokenInfo getTokenInfo(String account) {
        TokenInfo tokenInfo = new TokenInfo();
        // Key is prefix plus account: for account u1001 it is "BladeX-AccessToken::u1001". A null
        // account makes concat throw.
        String token = (String) redisCache.get(ACCESS_TOKEN_KEY.concat(account));
        if (StrUtil.isNotEmpty(token)) {
            tokenInfo.setToken(token);
            // Expire is the same fixed 3000 used as the cache lifetime, not the time the key has
            // left.
            tokenInfo.setExpire(3000);
            return tokenInfo;
        }
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        JSONObject obj =iAuthTokenClient.thirdpartGetToken(encryptHex, GRANT_TYPE, SCOPE);
        if(null!=obj){
            // The full response is cached whenever it is non-null, even if it has no access_token,
            // so getLoginTokenInfo keeps refetching until one is present.
            redisCache.setEx(INFO_TOKEN_KEY.concat(account),obj,3000L);
        }
        // If the response is null or its access_token is blank, the returned TokenInfo carries no
        // token, and callers must check for that.
        if (null != obj && StrUtil.isNotBlank(obj.getString("access_token"))) {
            redisCache.setEx(ACCESS_TOKEN_KEY.concat(account), obj.getString("access_token"), 3000L);
            tokenInfo.setToken(obj.getString("access_token"));
            tokenInfo.setExpire(3000);
        }
        // The refresh token is cached on its own so that getToken can return it on a later cache
        // hit.
        if (null != obj && StrUtil.isNotBlank(obj.getString("refresh_token"))) {
            redisCache.setEx(REFRESH_TOKEN_KEY.concat(account), obj.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }

    /**
     * Works like getTokenInfo, but the auth request also carries the caller's authorization value.
     * Both methods use the same cache keys, so a token cached by either one is returned by both.
     */
    public static TokenInfo getTokenInfoWithClient(String account,String authorization) {
        TokenInfo tokenInfo = new TokenInfo();
        String token = (String) redisCache.get(ACCESS_TOKEN_KEY.concat(account));
        if (StrUtil.isNotEmpty(token)) {
            tokenInfo.setToken(token);
            tokenInfo.setExpire(3000);
            return tokenInfo;
        }
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        JSONObject obj =iAuthTokenClient.thirdpartGetTokenWithClient(encryptHex, GRANT_TYPE, SCOPE,authorization);
        if(null!=obj){
            redisCache.setEx(INFO_TOKEN_KEY.concat(account),obj,3000L);
        }
        if (null != obj && StrUtil.isNotBlank(obj.getString("access_token"))) {
            redisCache.setEx(ACCESS_TOKEN_KEY.concat(account), obj.getString("access_token"), 3000L);
            tokenInfo.setToken(obj.getString("access_token"));
            tokenInfo.setExpire(3000);
        }
        if (null != obj && StrUtil.isNotBlank(obj.getString("refresh_token"))) {
            redisCache.setEx(REFRESH_TOKEN_KEY.concat(account), obj.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }

    /**
     * 获取当前登录用户JSONObject
     *
     * @param account 用户账号
     * @return access_token,refresh_token
     */
    public static JSONObject getToken(String account) {
        JSONObject tokenInfo = new JSONObject();
        String token = (String) redisCache.get(ACCESS_TOKEN_KEY.concat(account));
        if (StrUtil.isNotEmpty(token)) {
            tokenInfo.put("access_token", token);
            // On a hit only the two tokens are returned, and refresh_token is null if its key has
            // expired or was never set.
            tokenInfo.put("refresh_token",redisCache.get(REFRESH_TOKEN_KEY.concat(account)));
            return tokenInfo;
        }
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        // On a miss the whole service response is returned with all its fields, and it may be
        // null.
        tokenInfo = iAuthTokenClient.thirdpartGetToken(encryptHex, GRANT_TYPE, SCOPE);
        if(null!=tokenInfo){
            redisCache.setEx(INFO_TOKEN_KEY.concat(account),tokenInfo,3000L);
        }
        if (null != tokenInfo && StrUtil.isNotBlank(tokenInfo.getString("access_token"))) {
            redisCache.setEx(ACCESS_TOKEN_KEY.concat(account), tokenInfo.getString("access_token"), 3000L);
        }
        if (null != tokenInfo && StrUtil.isNotBlank(tokenInfo.getString("refresh_token"))) {
            redisCache.setEx(REFRESH_TOKEN_KEY.concat(account), tokenInfo.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }

    /**
     * 获取登陆后用户JSONObject
     *
     * @param account 用户账号
     * @return access_token,refresh_token
     */
    public static JSONObject getLoginTokenInfo(String account) {
        // Unlike getToken, this checks the cached full response, so a hit returns every field the
        // service gave, not just the tokens.
        JSONObject tokenInfo = (JSONObject) redisCache.get(INFO_TOKEN_KEY.concat(account));
        if (null != tokenInfo && StrUtil.isNotEmpty(tokenInfo.getString("access_token"))) {
            return tokenInfo;
        }
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        tokenInfo =  iAuthTokenClient.thirdpartGetToken(encryptHex, GRANT_TYPE, SCOPE);
        if(null!=tokenInfo){
            redisCache.setEx(INFO_TOKEN_KEY.concat(account),tokenInfo,3000L);
        }
        if (null != tokenInfo && StrUtil.isNotBlank(tokenInfo.getString("access_token"))) {
            redisCache.setEx(ACCESS_TOKEN_KEY.concat(account), tokenInfo.getString("access_token"), 3000L);
        }
        if (null!= tokenInfo && StrUtil.isNotBlank(tokenInfo.getString("refresh_token"))) {
            redisCache.setEx(REFRESH_TOKEN_KEY.concat(account), tokenInfo.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }


    /**
     * 获取当前登录用户JSONObject（不走缓存）
     *
     * @param account 用户账号
     * @return access_token,refresh_token
     */
    public static JSONObject getCasLoginTokenInfo(String account) {
        // Neither reads nor writes any cache key, so every call goes to the auth service.
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        return iAuthTokenClient.thirdpartGetToken(encryptHex, GRANT_TYPE, SCOPE);
    }

    /**
     * Uncached counterpart of getTokenInfoWithClient, passing the same authorization value
     * through.
     */
    public static JSONObject getCasLoginTokenInfoWithClient(String account,String authorization) {
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        return iAuthTokenClient.thirdpartGetTokenWithClient(encryptHex, GRANT_TYPE, SCOPE,authorization);
    }



}
