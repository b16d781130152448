/*
 * Runs a two-step single sign-on against the vocational-school portal. A first visit without uk
 * redirects to the portal callback with the encoded redirect URL. When the portal returns with uk,
 * getAccount exchanges it and the secretId for a username through an HTTP GET. The username
 * becomes a local token using saber_secret. A random key holding the account is then stored in
 * Redis for 120 seconds, and the browser is sent to saber_url with that key. Config and portal
 * errors are returned as plain response text; redirect paths return an empty string.
 */
package com.drarara.integrating.zhongzhi;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 中职对接
 */
@RestController
@RefreshScope
@RequestMapping({"/v1/openApi/zhongzhi"})
@Api(value = "中职融合信息门户", tags = "中职融合信息门户对接")
@AllArgsConstructor
public class ZhongZhiController {

    private static final Logger log = LoggerFactory.getLogger(ZhongZhiController.class);

    @RequestMapping("/login")
    public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String appAddr = SysCache.getParamByKey("APP_ADDR");
        JSONObject config = ConfigNewUtils.getJsonObjectByCode("zhongzhi");
        if (config==null) {
            return ("请检查第三方对接配置中“中职融合信息门户”是否开启");
        }

        String appId = config.getStr("appId");
        String secretId = config.getStr("secretId");
        String redirectUrl = config.getStr("redirect_url");
        String serverUrl = config.getStr("server_url");
        String saberSecret = config.getStr("saber_secret");
        String saberUrl = config.getStr("saber_url");
        if (StrUtil.hasBlank(appId,secretId,serverUrl,redirectUrl,serverUrl,saberSecret,saberUrl)) {
            return ("请检查第三方对接配置中“中职融合信息门户”是否正确！");
        }
        String uk = request.getParameter("uk");
        log.info("----- zhongzhi login ----- uk is {}", uk);
        if (StrUtil.isBlank(uk)) {
            // The redirect URL is encoded so that its own query characters are not read as
            // parameters of the callback URL; state is a fixed value.
            redirectUrl = URLEncoder.encode(redirectUrl, "UTF-8");
            String loginUrl = StrUtil.format("{}/sd-open-platform/callback?appid={}&redirect_uri={}&state=123456789", serverUrl, appId, redirectUrl);
            log.info("----- zhongzhi login ----- loginUrl is {}", loginUrl);
            response.sendRedirect(loginUrl);
        }else{
            String account = getAccount(uk, config);
            // getAccount signals a portal error by returning a message containing "errorCode",
            // which is passed straight back as the response body.
            if (StrUtil.contains(account, "errorCode")) {
                return account;
            }
            TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfoWithClient(account, saberSecret);
            if (StrUtil.isBlank(tokenInfo.getToken())) {
                log.error("获取学工系统token失败：token={}", tokenInfo.getToken());
                return "获取学工系统token失败";
            }
            // The key joins a fixed prefix, a hyphen-free random UUID and a random number
            // character, so concurrent logins get distinct keys.
            String key = "ZhongZhiOauth" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();

            // The stored value is the account name, and the key expires after 120 seconds.
            redisCache.setEx(key, account, 120L);//设置key为120秒
            String returnUrl = saberUrl + "?key=" + key;
            log.info("returnUrl={}", returnUrl);
            response.sendRedirect(returnUrl);

        }
        // An empty body is returned because both branches that reach here have already sent a
        // redirect.
        return "";
    }

    private String getAccount(String uk, JSONObject config) {

        String secretId = config.getStr("secretId");
        String serverUrl = config.getStr("server_url");
        String infoUrl = StrUtil.format("{}/sd-open-platform/user/uk/secretid/info", serverUrl);
        // LinkedHashMap keeps uk before secretid in the generated query string.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("uk", uk);
        params.put("secretid", secretId);
        log.info("----- zhongzhi getAccount ----- serverUrl is {}, uk is {}", serverUrl, uk);
        String result = HttpUtil.get(infoUrl, params);
        log.info("----- zhongzhi getAccount ----- response is {}", result);

        // A blank portal response yields an empty account rather than an error message.
        if (StrUtil.isBlank(result)) {
            return "";
        }
        JSONObject json = JSONUtil.parseObj(result);
        // The error fields are read with the same spelling the check uses, and combined into one
        // message whose "errorCode" label is what login looks for.
        if (result.indexOf("errrorcode")>0) {
            String errorMsg = StrUtil.format("中职融合信息门户返回错误，errorCode: {}, errortype: {}, errorMsg: {}", json.getStr("errrorcode"), json.getStr("errortype"), json.getStr("errormsg"));
            log.error("----- zhongzhi getAccount ----- errorMsg is {}", errorMsg);
            return errorMsg;
        }
        // On success the account is the username field, or null if the portal omits it.
        String account = json.getStr("username");
        log.info("----- zhongzhi getAccount ----- account is {}", account);
        return account;
    }

    // Lombok's @AllArgsConstructor builds a constructor taking this field, the only non-static
    // one, so Spring injects the Redis client through it.
    private BladeRedis redisCache;
}
