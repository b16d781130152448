/*
 * Handles single sign-on requests from an external tool. Each request carries a username, a
 * timestamp and an auid digest. The request is accepted only if the timestamp is recent against a
 * configured reference day and the auid equals the MD5 of username, timestamp and secret key.
 * /login then redirects to the CasUtils target with the user's token and a one-time security key
 * held in Redis. /redirectUrl swaps that key for a fresh sso key on the CAS login page, while
 * /loginApp redirects to the app login URL without using Redis.
 */
package com.drarara.integrating.sso.signal.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.sso.signal.utils.CasUtils;
import com.drarara.integrating.sso.signal.utils.MD5Util;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * WEB单点 单点登录集成
 */
@Controller
@RefreshScope
@RequestMapping("/v1/openApi/sso/signal")
public class SignalController {

    private static final Logger log = LoggerFactory.getLogger(SignalController.class);

    @Autowired
    private BladeRedis redisCache;

    /**
     * 功能描述：单点集成方案
     */
    @ApiLog("signal工具单点登陆")
    @GetMapping("/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String username = request.getParameter("username");
        String timestamp = request.getParameter("timestamp");
        String auid = request.getParameter("auid");
        // All three parameters are required; a blank or missing one aborts before any
        // configuration is read.
        if (StrUtil.hasBlank(username, timestamp, auid)) {
            throw new Exception("未获取到单点工具MD5信息，请联系管理员");
        }
        log.info("username=========" + username);
        log.info("timestamp=========" + timestamp);
        log.info("auid=========" + auid);
        // loginUrl is read only so the blank check below can refuse the login when Signal is not
        // configured; the redirect target itself comes from CasUtils.
        String loginUrl = ConfigNewUtils.getValueByCodeAndKey("signal", "saber_cas_login_url");

        String secretKey = ConfigNewUtils.getValueByCodeAndKey("signal", "secret_key");
        String regularTime = ConfigNewUtils.getValueByCodeAndKey("signal", "regular_time");
        String customCode = ConfigNewUtils.getValueByCodeAndKey("signal", "custom_code");
        if (StrUtil.hasBlank(loginUrl, secretKey, regularTime, customCode)) {
            throw new Exception("请检查第三方配置--单点工具Signal 是否开启");
        }
        log.info("regularTime=========" + regularTime);
        log.info("customCode=========" + customCode);

        //时间判断:单点信息里时间戳和平台约定值time进行比较,时间戳 - 平台约定值time<30*60(即为正常)
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // 平台约定值time
        long referenceTime = (System.currentTimeMillis() - formatter.parse(regularTime).getTime()) / 1000;
        // The timestamp is measured not from the epoch but in seconds since the regular_time day,
        // parsed as yyyy-MM-dd in the server's default time zone; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        long requestTime = Long.valueOf(timestamp);//请求时间
        // Rejects when the reference exceeds the timestamp by more than 1800 seconds: with 100000
        // seconds elapsed, 98000 gives 2000 and fails, while 99000 gives 1000 and passes.
        if (referenceTime - requestTime > (60 * 30)) {
            throw new Exception("规则时间错误，请联系管理员");
        }
        String url = "";
        String token = "";
        // The key must start with security for /redirectUrl to accept it; UUID hyphens are
        // stripped and a random digit is appended.
        String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();

        // Maps the key to the username for 60 seconds, the window in which /redirectUrl must
        // receive it.
        redisCache.setEx(security, username, 60L);
        String suid_pass = secretKey;
        // MD5( 用户名(username）+时间戳(timestamp）+密钥(Suid_Pass) )
        String auid_source = username + timestamp + suid_pass;
        String expectedAuid = MD5Util.getInstance().toMD5(auid_source);
        // Exact, case-sensitive comparison, so the caller's digest must match MD5Util's output
        // format character for character.
        if (auid.equals(expectedAuid)) {
            //MD5信息验证通过
            String targetUrl = CasUtils.getTargetUrl(request);
            log.info("targetUrl=========" + targetUrl);
            // 判断用户账号是否存在系统
            TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(username);
            if (StrUtil.isBlank(tokenInfo.getToken())) {
                throw new Exception(String.format("用户%s在本系统中不存在", username));
            }
            token = tokenInfo.getToken();
            // Resulting form is target?t=<epoch seconds>&token=<token>&security=<key>, and the
            // token is masked with *** before logging.
            url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + (token);
            url = url + "&security=" + security;
            log.info("转发的Url=========" + StrUtil.replace(url, token, "***"));
            // sendRedirect commits the response, so the method returns right after it.
            response.sendRedirect(url);//直接跳到第三方系统
            return;
        } else {
            log.info("auid=========" + auid);
            log.info("auid2=========不匹配");
            throw new Exception("MD5信息验证失败，请联系管理员");
        }
    }

    /**
     * 功能描述：单点集成方案
     * 跳转到vue登录页面
     */
    @ApiLog("signal工具单点登陆，准备跳转vue登陆页面")
    @GetMapping("/redirectUrl")
    public String redirectUrl(String security) {
        // Returning a redirect: view name makes Spring MVC send a redirect, so every outcome lands
        // on the configured CAS login page, carrying a key only for a valid security value.
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("signal", "saber_cas_login_url");
        // Accepts only a non-blank value with the security prefix that still exists in Redis, that
        // is, one issued by /login within its 60-second window.
        if (!StrUtil.hasBlank(security) && security.startsWith("security") && redisCache.exists(security)) {
            String account = redisCache.get(security) + "";
            // Deleting right after reading makes each security key usable once.
            redisCache.del(security);
            // A fresh sso-prefixed key holds the account for another 60 seconds and is the only
            // value passed on to the login page.
            String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
            redisCache.setEx(key, account, 60L);
            log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
            return "redirect:" + saberCasLoginUrl + "?key=" + key;
        }

        // Missing, mis-prefixed or expired keys fall through to the bare login page without an
        // error.
        log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
        return "redirect:" + saberCasLoginUrl;
    }

    /**
     * 功能描述：单点集成方案
     */
    @ApiLog("sso单点登陆App首页")
    @GetMapping("/loginApp")
    public void loginApp(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String username = request.getParameter("username");
        String timestamp = request.getParameter("timestamp");
        String auid = request.getParameter("auid");
        if (StrUtil.hasBlank(username, timestamp, auid)) {
            throw new Exception("未获取到单点工具MD5信息，请联系管理员");
        }
        // Unlike /login, the target is the configured app_login_url, and a service_code is also
        // required.
        String loginUrl = ConfigNewUtils.getValueByCodeAndKey("signal", "app_login_url");
        String serviceCode = ConfigNewUtils.getValueByCodeAndKey("signal", "service_code");
        String secretKey = ConfigNewUtils.getValueByCodeAndKey("signal", "secret_key");
        String regularTime = ConfigNewUtils.getValueByCodeAndKey("signal", "regular_time");
        String customCode = ConfigNewUtils.getValueByCodeAndKey("signal", "custom_code");
        if (StrUtil.hasBlank(loginUrl, serviceCode, secretKey, regularTime, customCode)) {
            throw new Exception("请检查第三方配置--单点工具Signal 是否开启");
        }
        //时间判断:单点信息里时间戳和平台约定值time进行比较,时间戳 - 平台约定值time<30*60(即为正常)
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // 平台约定值time
        long referenceTime = (System.currentTimeMillis() - formatter.parse(regularTime).getTime()) / 1000;
        long requestTime = Long.valueOf(timestamp);//请求时间
        // Same freshness rule as /login: rejected only when elapsed seconds since regular_time
        // exceed the timestamp by more than 1800.
        if (referenceTime - requestTime > (60 * 30)) {
            throw new Exception("规则时间错误，请联系管理员");
        }
        String suid_pass = secretKey;
        // MD5( 用户名(username）+时间戳(timestamp）+密钥(Suid_Pass) )
        String auid_source = username + timestamp + suid_pass;
        String expectedAuid = MD5Util.getInstance().toMD5(auid_source);
        if (auid.equals(expectedAuid)) {
            // 判断用户账号是否存在系统
            TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(username);
            if (StrUtil.isBlank(tokenInfo.getToken())) {
                throw new Exception(String.format("用户%s在本系统中不存在", username));
            }
            String token = tokenInfo.getToken();
            if (StrUtil.isBlank(token)) {
                throw new Exception(String.format("用户%s在本系统中不存在", username));
            }
            // MD5信息验证通过
            String url = loginUrl + "?service=" + serviceCode + "&auth=" + token;
            // Redirect form is app_login_url?service=<service_code>&auth=<token>, with the token
            // masked in the log.
            log.info("转发的Url=========" + StrUtil.replace(url, token, "***"));
            response.sendRedirect(url);// 直接跳到第三方系统
            return;
        } else {
            throw new Exception("MD5信息验证失败，请联系管理员");
        }
    }
}
