/*
 * Obtains client-credentials tokens from a POA server and uses them for two calls. getAccessToken
 * fetches an OAuth2 token, caches it in Redis per client id and returns it prefixed with its
 * capitalised token type, ready to use as an Authorization header. The user lookup and the
 * id-token method both call it first, then send one HTTP request with that header. They return the
 * parsed JSON, or null when the body has code -1 or an error key. Redis is reached through a
 * static field that Spring fills via the setter, so the static methods need the component to exist
 * first.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PoaUtils {

    private static final Logger log = LoggerFactory.getLogger(PoaUtils.class);

    public static BladeRedis redisCache;

    /**
     * Spring calls this setter on the component instance to fill the static field that all the
     * static methods read.
     */
    @Autowired
    public void setRedisCache(BladeRedis redisCache) {
        PoaUtils.redisCache = redisCache;
    }

    /**
     * 获取token
     * @param poaServerUrl poa地址
     * @param clientId  分配的app_id
     * @param clientSecret 分配的app_secret
     * @param scope 申请的权限范围
     */
    public static String getAccessToken(String poaServerUrl, String clientId, String clientSecret, String scope) {
        // One cache entry per client id; for example, client app1 uses key poa:app1:access_token.
        String accessTokenKey="poa:"+clientId+":access_token";
        log.info(" 获取access_token ,poaServerUrl={},clientId={},scope={}", poaServerUrl, clientId, scope);
        String redisAccessToken = redisCache.get(accessTokenKey);
        log.info("redisAccessToken={}", redisAccessToken);
        // A cached value is returned as is, already carrying its type prefix, with no network
        // call.
        if (StrUtil.isNotBlank(redisAccessToken)) {
            return redisAccessToken;
        } else {
            JSONObject accessTokenObject = getAccessTokenObject(poaServerUrl, clientId, clientSecret, scope);
            if (accessTokenObject != null) {
                log.info("返回的json对象：{}", accessTokenObject.toString());
                String accessToken = accessTokenObject.get("access_token").toString();
                String expiresIn = accessTokenObject.get("expires_in").toString();
                String tokenType = accessTokenObject.get("token_type").toString();
                // Capitalises the type and adds a space; for example, bearer and abc give Bearer
                // abc.
                String tokenTypes = tokenType.substring(0, 1).toUpperCase() + tokenType.substring(1).concat(" ");
                // Expires the cache 200 seconds before the server does; expires_in 7200 keeps it
                // for 7000 seconds, so a cached token is not handed out just as it lapses.
                redisCache.setEx(accessTokenKey, tokenTypes.concat(accessToken), Long.parseLong(expiresIn) - 200);
                log.info("redis_token = {}",tokenTypes.concat(accessToken));
                return tokenTypes.concat(accessToken);
            } else {
                log.error("getAccessToken   未获取到token信息");
            }
        }
        // 获取失败
        return null;
    }

    private static JSONObject getAccessTokenObject(String poaServerUrl, String clientId, String clientSecret, String scope) {
        log.info("开始获取access_token json");
        String tokenUrl = poaServerUrl + "/oauth2/token";
        String grantType = "client_credentials";
        Map<String, Object> formData = new HashMap<>();
        formData.put("grant_type", grantType);
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        formData.put("scope", scope);

        // At most three attempts; both a server error and an exception count as one.
        int retry = 0;
        while (retry < 3) {
            try {
                String resultStr = HttpRequest.post(tokenUrl).header("Content-Type", "application/x-www-form-urlencoded").form(formData).timeout(20000)
                        .execute().body();
                JSONObject jsonObject = JSONUtil.parseObj(resultStr);
                log.info("poa 获取access token 返回的数据={}", jsonObject);

                // Code -1 stops at once with null, without retrying.
                if ("-1".equals(jsonObject.getStr("code"))) {
                    log.error("请求地址错误请检查");
                    return null;
                }

                if (jsonObject.containsKey("error")) {
                    log.error("Get access_token by [{}] from poa error: {}", clientId, jsonObject.get("error"));
                    // Back-off grows with the square of the attempt: 0 ms after the first error,
                    // 500 ms after the second and 2000 ms after the third.
                    Thread.sleep(retry * retry * 500);
                    // The retry counter is incremented inside this log call's argument, so it
                    // advances whatever the log level is.
                    log.debug("Retry {}", retry++);
                } else {
                    return jsonObject;
                }
            } catch (Exception e) {
                // A thrown exception moves to the next attempt with no sleep.
                log.error("Get access_token by [{}] from poa excption: ", clientId, e);
                retry++;
            }
        }
        return null;
    }

    /**
     * 根据用户工号查询用户信息
     */
    public static JSONObject getUserByAccountName(String accountName, String poaServerUrl, String clientId, String clientSecret, String scope) {
        if (StrUtil.isBlank(accountName)) {
            log.error("accountName 不能为空");
            return null;
        }

        // The account name is placed in the path as given.
        String url = poaServerUrl + "/apis/user/v1/users/accountName/" + accountName;

        String accessToken = getAccessToken(poaServerUrl, clientId, clientSecret, scope);
        if (StrUtil.isBlank(accessToken)) {
            log.error("获取token失败");
            return null;
        }

        // The cached string already holds the type prefix, so it serves as the full Authorization
        // header value.
        String resultStr = HttpRequest.get(url).header("Authorization", accessToken).timeout(20000)
                .execute().body();

        JSONObject jsonObject = JSONUtil.parseObj(resultStr);
        log.info("返回的json对象：{}", jsonObject.toString());

        if ("-1".equals(jsonObject.getStr("code"))) {
            log.error("请求地址错误请检查");
            return null;
        }
        // Success means no error key in the body; an error body returns null, the same as a failed
        // token.
        if (!jsonObject.containsKey("error")) {
            return jsonObject;
        } else {
            log.error("获取用户信息失败");
        }
        return null;
    }

    /**
     * 获取poa信息
     */
    public static JSONObject getPoaIdToken(String accountName, String poaServerUrl, String clientId, String clientSecret, String scope) {
        if (StrUtil.isBlank(accountName)) {
            log.error("accountName 不能为空");
            return null;
        }

        String accessToken = getAccessToken(poaServerUrl, clientId, clientSecret, scope);
        if (StrUtil.isBlank(accessToken)) {
            log.error("获取accessToken失败");
            return null;
        }

        // 根据工号获取idToken
        String url = poaServerUrl + "/apis/idToken/v1/idtoken/directCreate";
        // Sends the account name as a form-encoded body of the form accountName=value.
        String resultStr = HttpRequest.post(url).header("Content-Type", "application/json")
                .header("Authorization", accessToken)
                .body("accountName="+accountName, "application/x-www-form-urlencoded")
                .timeout(20000)
                .execute().body();

        log.info("directCreate 返回的json对象 = "+resultStr);
        JSONObject idTokenJsonObj = JSONUtil.parseObj(resultStr);
        // A result is returned only when code is not -1 and there is no error key; otherwise the
        // method falls through to null.
        if (idTokenJsonObj != null && !"-1".equals(idTokenJsonObj.getStr("code"))) {
            if (!idTokenJsonObj.containsKey("error")) {
                return idTokenJsonObj;
            }
        } else {
            log.error("idTokenJsonObj 为空");
        }

        return null;

    }


}
