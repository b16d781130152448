/*
 * Wraps the DingTalk server API calls used for login and JSAPI signing, each a Hutool HTTP request
 * whose JSON reply is accepted only when errcode reads "0". getAccessTokenStr reads the token from
 * Redis first and falls back to getAccessToken to fetch and store a fresh one, while
 * getJsApiTicket fetches and then stores the ticket. The login chain maps code to userId through
 * getUserInfo, then userId to job number through getUserInfoDetail, with getUserNo combining both
 * steps. Failures are logged and surface as null or an empty string, so callers test with isBlank.
 */
package com.drarara.integrating.dingding.utils;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.system.util.RedisCacheUtils;

/**
 * 钉钉工具类
 */
public class DingDingUtils {

    private final static Logger log = LoggerFactory.getLogger(DingDingUtils.class);

    /**
     * 获取钉钉token
     * @return
     */
    public static String getAccessTokenStr(String appKey,String appSecret){
        BladeRedis bladeRedis = RedisCacheUtils.getBladeRedis();
        // Key is the access-token prefix followed directly by the app key, so each app keeps its
        // own cached token.
        String accessToken = Convert.toStr(bladeRedis.get(DingDingConstant.DING_DING_ACCESS_TOKEN_PREFIX.concat(appKey)));
        if (StrUtil.isNotBlank(accessToken)) {
            return accessToken;
        }
        // On a cache miss the remote call both returns and caches the token.
        return getAccessToken(appKey,appSecret);
    }

    /**
     * 调用接口，根据appKey和appSecret获取accessToken
     * @return
     */
    public static String getAccessToken(String appKey,String appSecret) {
        String requestUrl = DingDingConstant.GET_TOKEN_URL;
        // replaceAll is case sensitive, so only the camel-case placeholder values change and the
        // lowercase parameter names appkey and appsecret stay as they are.
        requestUrl = requestUrl.replaceAll("appKey", appKey)
                .replaceAll("appSecret", appSecret);
        try {
            String result = HttpUtil.get(requestUrl);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            // 响应中含有accessToken，只记录错误码
            log.info("【钉钉】errcode={}", jsonObject.getStr("errcode"));
            if (!StrUtil.equals(jsonObject.getStr("errcode"),"0")) {
                log.error("【钉钉】根据appKey和appSecret获取accessToken，错误信息：{}", jsonObject);
                return null;
            }
            String accessToken = jsonObject.getStr("access_token");
            String expiresIn = jsonObject.getStr("expires_in");
            // The token is cached only when both it and expires_in are present; without expires_in
            // it is still returned but the next call fetches again.
            if (!StrUtil.hasBlank(accessToken, expiresIn)){
                BladeRedis bladeRedis = RedisCacheUtils.getBladeRedis();
                long expires = Long.parseLong(expiresIn);
                // The entry lives 200 seconds less than reported: an expires_in of 7200 gives a
                // Redis TTL of 7000 seconds, so the cache lapses before the token does.
                bladeRedis.setEx(DingDingConstant.DING_DING_ACCESS_TOKEN_PREFIX.concat(appKey),accessToken,expires - 200);
            }
            return accessToken;
        } catch (Exception e) {
            log.error("【钉钉】接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 免密登录 根据code和accessToken 获取用户的userId; 若获取失败，将返回null
     * 
     * @param code
     * @param accessToken
     * @return
     */
    public static String getUserId(String code, String accessToken) {
        JSONObject userInfo = getUserInfo(code, accessToken);
        if(userInfo != null) {
            // Returns userid from the reply, which is null when the field is absent.
            return userInfo.getStr("userid");
        }
        return null;
    }
    
    /**
     * 免密登录 根据code accessToken 获取用户的userNo; 若获取不到用户userId或工号将返回""
     * 
     * @param code
     * @param accessToken
     * @return
     */
    public static String getUserNo(String code, String accessToken) {
        String userId = getUserId(code, accessToken);
        if(StrUtil.isBlank(userId)) {
            log.error("【钉钉】获取到用户id失败");
            // Unlike getUserId, failure here returns an empty string, matching getUserJobNumber.
            return "";
        }
        return getUserJobNumber(userId, accessToken);
    }
    
    /**
     * 根据 userId accessToken 获取用户工号
     * @param userId
     * @param accessToken
     * @return
     */
    public static String getUserJobNumber(String userId, String accessToken) {
        JSONObject userInfoDetail = getUserInfoDetail(userId, accessToken);
        if(userInfoDetail != null) {
            // The job number sits inside the nested result object of the detail reply.
            JSONObject result = userInfoDetail.getJSONObject("result");
            return result.getStr("job_number");
        }else {
            log.error("【钉钉】获取到用户工号失败");
            return "";
        }
    }

    /**
     * 免密登录 根据accessToken和code获取用户信息，userId等
     *
     * @param code code码
     * @param accessToken accessToken 钉钉的accessToken
     * @return
     */
    public static JSONObject getUserInfo(String code, String accessToken) {
        // Checked before building the URL so that a blank value never replaces a placeholder.
        if (StrUtil.hasBlank(code, accessToken)) {
            log.error("【钉钉】参数不能为空code={},accessToken={}", code, accessToken);
            return null;
        }
        // 1.获取请求url
        String requestUrl = DingDingConstant.GET_USER_INFO_URL;
        // 1.1 替换token
        requestUrl = requestUrl.replaceAll("ACCESS_TOKEN", accessToken)
                .replaceAll("CODE", code);
        try {
            String result = HttpUtil.get(requestUrl);
            log.info("【钉钉】result={}", result);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            if (StrUtil.equals(jsonObject.getStr("errcode"), "0")) {
                return jsonObject;
            } else {
                log.error("【钉钉】根据accessToken 和code获取用户信息出错，错误信息：{}", jsonObject);
                return null;
            }
        } catch (Exception e) {
            log.error("【钉钉】接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据accessToken和userId获取用户详细信息，userId，工号等
     *
     * @param userId 用户的userId
     * @param accessToken accessToken 钉钉的accessToken
     * @return
     */
    public static JSONObject getUserInfoDetail(String userId, String accessToken) {
        if (StrUtil.hasBlank(userId, accessToken)) {
            log.error("参数不能为空 userId={},accessToken={}", userId, accessToken);
            return null;
        }
        // 1.设置参数
        Map<String, Object> requestMap = new HashMap<>();
        // The detail API is asked for Chinese-language fields; userid selects the member.
        requestMap.put("language", "zh_CN");
        requestMap.put("userid", userId);
        // 2.获取请求url
        String requestUrl = DingDingConstant.POST_USER_INFO_DETAIL_URL;
        // 2.1 替换token
        requestUrl = requestUrl.replaceAll("ACCESS_TOKEN", accessToken);
        try {
            // Sent as form fields to the v2 user get endpoint; the whole reply, including result,
            // goes back to the caller.
            String result = HttpUtil.post(requestUrl, requestMap);
            log.info("result={}", result);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            if (StrUtil.equals(jsonObject.getStr("errcode"), "0")) {
                return jsonObject;
            }

            log.error("根据accessToken 和code获取用户详细信息出错，错误信息：{}", jsonObject);
            return null;
        } catch (Exception e) {
            log.error("接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取钉钉jsapi_ticket
     *
     * @param accessToken
     * @return
     */
    public static String getJsApiTicket(String accessToken,String appKey,String type) {
        // 1.获取请求地址
        String requestUrl = DingDingConstant.GET_JS_API_TICKET_URL;
        // 1.1 替换token
        requestUrl = requestUrl.replaceAll("ACCESS_TOKEN", accessToken);
        // type is appended as an extra query parameter only when given; the controller passes
        // null, so no type parameter is sent.
        if(StrUtil.isNotBlank(type)){
            requestUrl  = requestUrl.concat("&type=").concat(type);
        }
        // 2.请求
        try {
            String result = HttpUtil.get(requestUrl);
            log.info("【钉钉】result={}", result);
            JSONObject jsonObject = JSONUtil.parseObj(result);
            if (!StrUtil.equals(jsonObject.getStr("errcode"), "0")) {
                log.error("【钉钉】获取jsapi_ticket，错误信息：{}", jsonObject);
                return null;
            }
            String ticket = jsonObject.getStr("ticket");
            String expiresIn = jsonObject.getStr("expires_in");
            // Stored under the ticket prefix plus app key with the same 200-second margin as the
            // access token.
            if (!StrUtil.hasBlank(ticket, expiresIn)){
                BladeRedis bladeRedis = RedisCacheUtils.getBladeRedis();
                long expires = Long.parseLong(expiresIn);
                bladeRedis.setEx(DingDingConstant.DING_DING_JS_API_TICKET_PREFIX.concat(appKey),ticket,expires - 200);
            }
            return ticket;
        } catch (Exception e) {
            log.error("【钉钉】接口调用出错。错误信息={}", e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
