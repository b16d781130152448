/*
 * Completes the partner-school login. It reads a redirect URL for the client type and an account
 * lookup URL from config, then asks the partner API for the student number using the caller's
 * token. It gets a system token with a client authorization chosen by type, stores the account in
 * Redis under a random key with a 120 expiry, and redirects to the client with only that key in
 * the query.
 */
package com.drarara.integrating.oauth.service.impl;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.integrating.oauth.service.IOauthService;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springframework.stereotype.Service;

/**
 * 第三方oauth业务接口实现
 */
@Service
@AllArgsConstructor
public class OauthServiceImpl implements IOauthService {

    private static final Logger log = LoggerFactory.getLogger(OauthServiceImpl.class);
    /**
     * Redis client injected through the all-args constructor, which holds the short-lived
     * key-to-account entries.
     */
    private BladeRedis redisCache;

    /**
     * 第三方认证-跳转掌上学工
     */
    @Override
    public R<?> ncwlRedirectLogin(JSONObject oauth, String token, String type, HttpServletResponse response) throws IOException {
        // 1. 获取配置字段
        String redirectUrl = oauth.getStr("resp_url_" + type);
        String getAccountUrl = oauth.getStr("get_account_url");
        if (StrUtil.hasEmpty(redirectUrl, getAccountUrl)) {
            return R.fail("合作院校oauth配置字段为空！");
        }

        // 2. 调用第三方接口获取用户信息
        String account = getNcwlAccount(token, getAccountUrl);
        if (StrUtil.isEmpty(account)) {
            return R.fail("合作院校第三方账户获取异常！");
        }
        // 3. 调用获取系统token登录接口方法
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, getAuthorization(type));
        if (StrUtil.isBlank(tokenInfo.getToken())) {
            log.error("【获取学工系统token失败】：token={}", tokenInfo.getToken());
            return R.fail("获取学工系统token失败！");
        }
        // 4. 拼接跳转地址,建立 key : account, expire ： 120 的缓存
        String key = "ncwlOauth" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        redisCache.setEx(key, account, 120L);

        log.info("【合作院校重定向Url】= {}", redirectUrl);
        //跳转功能主页
        response.sendRedirect(redirectUrl + "?key=" + key);
        return null;
    }

    /**
     * Calls the partner API with the token in an "accessToken" header. It returns data.number only
     * when the body is a JSON object with code "1", and returns "" otherwise, so callers test for
     * empty.
     */
    private String getNcwlAccount(String token, String getAccountUrl) {
        // 1. 请求参数构建
        HttpRequest request = HttpUtil.createGet(getAccountUrl);
        request.header("accessToken", token);
        log.info("【获取合作院校用户信息】 url = {}", getAccountUrl);
        // 2. 请求响应
        String respBody = request.execute().body();
        if (!JSONUtil.isJsonObj(respBody)) {
            log.info("【获取合作院校用户信息返回异常！】 respBody = {}", respBody);
            return "";
        }
        // The second argument makes the parser drop null values, and getStr matches both a numeric
        // code 1 and the string "1".
        JSONObject jsonObject = JSONUtil.parseObj(respBody, true);
        if (Objects.equals(jsonObject.getStr("code"), "1")) {
            return jsonObject.getJSONObject("data").getStr("number");
        }
        log.info("【学校接口返回异常】:{}", jsonObject.getStr("message"));
        return "";
    }

    /**
     * 根据请求端类型获取客户端授权头
     */
    public String getAuthorization(String type) {
        // "pc" and "manager" share one header. Any other type is logged and gets "", which is then
        // passed to getTokenInfoWithClient.
        switch (type) {
            case "app":
                return "Basic YXBwc3R1d29yazphcHBzdHV3b3JrX3NlY3JldA==";
            case "pc":
            case "manager":
                return "Basic cGN3ZWI6cGN3ZWJfc2VjcmV0";
            default:
                log.info("【请求端类型异常】：type = {}", type);
                return "";
        }
    }

}
