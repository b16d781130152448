/*
 * Obtains access and refresh tokens for a platform account. It reads them from Redis first and
 * otherwise asks the auth client, sending the account AES-encrypted under the configured key.
 * Spring calls the instance setters at startup to fill the static fields, so the static methods
 * work only after this bean has been created. Each fetch writes up to three entries per account,
 * each with a 3000 expiry: the full response under BladeX-InfoToken, the access token under
 * BladeX-AccessToken and the refresh token under BladeX-RefreshToken. The three cached methods
 * share these keys, so a token fetched by one is served from cache by the others.
 */
package com.drarara.thirdpart.utils;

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

@Component
@RefreshScope
public class GetSysUserAcessToken {

    private static String aesKey;

    private static BladeRedis redisCache;

    private static IAuthTokenClient iAuthTokenClient;

    static String clientId;

    static String clientSecret;

    /**
     * The key, clientId and clientSecret have no default and must be configured.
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

    @Value("${sys.clientId}")
    public void setClientId(String clientId) {
        GetSysUserAcessToken.clientId = clientId;
    }

    @Value("${sys.clientSecret}")
    public void setClientSecret(String clientSecret) {
        GetSysUserAcessToken.clientSecret = clientSecret;
    }


    /**
     * 获取平台账号的Token信息
     *
     * @param account 账号
     * @return token信息
     */
    public static TokenInfo getTokenInfo(String account) {
        TokenInfo tokenInfo = new TokenInfo();
        // A cache hit returns at once with no client call, and the reported expiry is fixed at
        // 3000 rather than the time left on the entry.
        String token = (String) redisCache.get("BladeX-AccessToken::".concat(account));
        if (StrUtil.isNotEmpty(token)) {
            tokenInfo.setToken(token);
            tokenInfo.setExpire(3000);
            return tokenInfo;
        }

        // The account reaches the auth client only in this encrypted form, together with the fixed
        // arguments "thirdpart" and "all".
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);

        JSONObject obj = iAuthTokenClient.thirdpartGetToken(encryptHex, "thirdpart", "all");
        if (obj != null) {
            // The whole response is cached even when it carries no access token, and
            // getLoginTokenInfo then treats such an entry as a miss.
            redisCache.setEx("BladeX-InfoToken::".concat(account), obj, 3000L);
        }
        // If the response is null or lacks an access token, the returned TokenInfo has neither
        // token nor expiry set, so callers must check the token rather than test the result for
        // null.
        if (obj != null && StrUtil.isNotBlank(obj.getString("access_token"))) {
            redisCache.setEx("BladeX-AccessToken::".concat(account), obj.getString("access_token"), 3000L);
            tokenInfo.setToken(obj.getString("access_token"));
            tokenInfo.setExpire(3000);
        }
        if (obj != null && StrUtil.isNotBlank(obj.getString("refresh_token"))) {
            redisCache.setEx("BladeX-RefreshToken::".concat(account), obj.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }

    /**
     * 获取平台账号的Token信息
     *
     * @param account 账号
     * @return token信息
     */
    public static JSONObject getToken(String account) {
        JSONObject tokenInfo = new JSONObject();

        String token = (String) redisCache.get("BladeX-AccessToken::".concat(account));
        if (StrUtil.isNotEmpty(token)) {
            tokenInfo.put("access_token", token);
            // The refresh token is read separately from the access token and is null here when the
            // earlier response had none.
            tokenInfo.put("refresh_token", redisCache.get("BladeX-RefreshToken::".concat(account)));
            return tokenInfo;
        }

        String encryptHex = AesUtil.aesEncrypt(account, aesKey);

        // On a miss the client's response is returned as it is, so the result is null when the
        // client returns null, unlike the empty object built above.
        tokenInfo = iAuthTokenClient.thirdpartGetToken(encryptHex, "thirdpart", "all");
        if (tokenInfo != null) {
            redisCache.setEx("BladeX-InfoToken::".concat(account), tokenInfo, 3000L);
        }
        if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("access_token"))) {
            redisCache.setEx("BladeX-AccessToken::".concat(account), tokenInfo.getString("access_token"), 3000L);
        }
        if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("refresh_token"))) {
            redisCache.setEx("BladeX-RefreshToken::".concat(account), tokenInfo.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }

    /**
     * 获取平台账号的LoginToken信息
     *
     * @param account 账号
     * @return token信息
     */
    public static JSONObject getLoginTokenInfo(String account) {
        // This method checks the full-response entry instead of the access-token entry, so a
        // cached response without an access token is fetched again.
        JSONObject tokenInfo = (JSONObject) redisCache.get("BladeX-InfoToken::".concat(account));
        if (tokenInfo != null && StrUtil.isNotEmpty(tokenInfo.getString("access_token"))) {
            return tokenInfo;
        }

        String encryptHex = AesUtil.aesEncrypt(account, aesKey);

        tokenInfo = iAuthTokenClient.thirdpartGetToken(encryptHex, "thirdpart", "all");
        if (tokenInfo != null) {
            redisCache.setEx("BladeX-InfoToken::".concat(account), tokenInfo, 3000L);
        }
        if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("access_token"))) {
            redisCache.setEx("BladeX-AccessToken::".concat(account), tokenInfo.getString("access_token"), 3000L);
        }
        if (tokenInfo != null && StrUtil.isNotBlank(tokenInfo.getString("refresh_token"))) {
            redisCache.setEx("BladeX-RefreshToken::".concat(account), tokenInfo.getString("refresh_token"), 3000L);
        }
        return tokenInfo;
    }


    /**
     * 直接获取平台账号的Token信息，不读写缓存
     *
     * @param account 账号
     * @return token信息
     */
    public static JSONObject getCasLoginTokenInfo(String account){
        // Each call reaches the auth client, and nothing is read from or written to Redis, so the
        // cached entries stay as they were.
        String encryptHex = AesUtil.aesEncrypt(account, aesKey);
        return iAuthTokenClient.thirdpartGetToken(encryptHex, "thirdpart", "all");
    }

}
