/*
 * Handles CAS single sign-on in two redirect steps. The login endpoint sends ticketless browsers
 * to CAS login, and resolves a returned ticket to an account or sends a failed one to CAS logout.
 * On success it stores a 60-second "security" key in Redis mapped to the account and redirects to
 * the target URL with a token and that key. redirectUrl then swaps the security key, once, for a
 * new 60-second "sso" key and redirects to the configured login page. So login must run before
 * redirectUrl, and the Redis keys are the only state they share.
 */
package com.drarara.integrating.sso.jasigcas.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.sso.jasigcas.utils.CasUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class JasigCasController {
    private static final Logger log = LoggerFactory.getLogger(JasigCasController.class);


    /**
     * Holds the short-lived keys that map a random string to an account name, written by login and
     * read by redirectUrl.
     */
    @Autowired
    private BladeRedis redisCache;


    /**
     * 登录入口
     */
    @RequestMapping(CasUtil.CAS_LOGIN)
    public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "cas_url");
        // Only a null cas_url stops here. The message treats that as the CAS integration not being
        // enabled.
        if (casUrl == null) {
            throw new Exception("请检查第三方配置--联弈cas 是否开启");
        }
        // With no ticket the browser goes to CAS login. With a ticket, the ticket and cas_url are
        // turned into an account name.
        if (CasUtil.isBlankTicket(request)) {
            // 若无票据 先去统一登录界面
            String casLoginUrl = CasUtil.getCasLoginUrl(request, casUrl);
            log.info("没有携带票据 跳转重新登录界面 casLoginUrl={}", casLoginUrl);
            response.sendRedirect(casLoginUrl);
        } else {
            String userAccount = CasUtil.getUserAccount(request, casUrl);
            if (StrUtil.isBlank(userAccount)) {
                // 返回为空则提示登录出错
                log.error("未获取到用户信息 或者票据无效 登出");
                String logoutUrl = CasUtil.getLogoutUrl(request, casUrl);
                log.info("登出 logoutUrl={}", logoutUrl);
                response.sendRedirect(logoutUrl);
            } else {
                // Builds an unguessable one-time key: "security" plus a dashless UUID plus a
                // random digit. It expires after 60 seconds, so redirectUrl must be reached within
                // a minute.
                String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                redisCache.setEx(security, userAccount, 60L);
                String url = "";
                // The token looked up for the CAS account is appended to the redirect alongside a
                // timestamp in seconds.
                TokenInfo token = GetSysUserAcessToken.getTokenInfo(userAccount);
                String targetUrl = CasUtil.getTargetUrl(request);
                // For a target with no "?", the result is target + "?t=<seconds>&token=<token>".
                if (targetUrl.contains("?")) {
                    url = targetUrl + token.getToken() + "&t=" + DateUtil.currentSeconds();
                } else {
                    url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token.getToken();
                }
                log.info("转发的Url=======" + targetUrl);
                // Appended last, after a query string already exists in both branches, so "&" is
                // the right separator.
                url = url + "&security=" + security;

                response.sendRedirect(url);
            }
        }
    }


    /**
     * 若cas校验成功，调用改接口进行跳转页面
     */
    @ApiLog("联弈cas，准备跳转vue登陆页面")
    @GetMapping(value = CasUtil.DEF_TARGET_URI)
    public String redirectUrl(String security) {
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "saber_cas_login_url");
        // Rejects a blank key, a key without the "security" prefix, and a key that is absent or
        // past its 60 seconds. Any of these goes to the login page with no key. The prefix check
        // keeps this endpoint from consuming keys stored under other prefixes, such as the "sso"
        // keys below.
        if (StrUtil.hasBlank(security) || !security.startsWith("security") || !redisCache.exists(security)) {
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
            return "redirect:" + saberCasLoginUrl;
        }
        // Concatenating with "" turns the cached value into a String.
        String account = redisCache.get(security) + "";
        // Removing the security key right after reading it makes it usable only once.
        redisCache.del(security);
        // A second one-time key is built the same way with the "sso" prefix. It also lives 60
        // seconds, and the login page receives it as the key parameter.
        String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        redisCache.setEx(key, account, 60L);
        log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
        return "redirect:" + saberCasLoginUrl + "?key=" + key;
    }


    /**
     * 单点登出
     */
    @GetMapping(CasUtil.CAS_LOGOUT)
    @ApiLog("联弈cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Logout only redirects to the CAS logout URL built from cas_url. This endpoint touches no
        // Redis keys.
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "cas_url");
        response.sendRedirect(CasUtil.getLogoutUrl(request, casUrl));
    }

}
