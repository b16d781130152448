/*
 * Turns signed message links into redirects to the target page, adding a login token for the
 * account carried in the link. Each handler reads `url`, `n` and `s` and requires all three to be
 * non-blank. It recomputes the digest with `MessageUrlRsaUtil.infoAbstract` and rejects the link
 * when the result differs from `s`. It then decrypts `n` into "account_seconds", rejects links
 * older than the `MESSAGE_TIME` window (30 days by default), and gets a token from
 * `GetSysUserAcessToken`. Failures come back as a plain string body instead of a redirect.
 * `toUrlPc` also stores a short-lived key for the account in Redis and passes it with the token.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/openApi/message")
@AllArgsConstructor
@Api(value = "消息url处理类", tags = "第三方 消息url处理类 Api")
public class ApiMessageHandlerController {
    private static final Logger log = LoggerFactory.getLogger(ApiMessageHandlerController.class);

    /**
     * Base handler: redirects to the decoded url with `auth` added when a token exists.
     */
    @GetMapping("/toUrl")
    @ApiLog("统一消息url 跳转地址")
    public String toUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = request.getParameter("url");
        String n = request.getParameter("n");
        String s = request.getParameter("s");
        // The redirect target is the decoded url, while the digest below is computed over the raw
        // parameter value.
        String returnUrl = URLUtil.decode(url);
        if (StrUtil.hasBlank(url, n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            // As a `@RestController`, this string is written as the response body.
            return "参数缺失";
        }
        // `s` is non-blank here, so a null digest also fails the `StrUtil.equals` check.
        String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, s1)) {
            log.error(" s={}, s1={}", s, s1);
            return "此链接无效，参数已被篡改";
        }
        // A blank decrypted payload still redirects, but without a token.
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        // The payload must split on "_" into exactly account and timestamp; an account containing
        // "_" gives three parts and is rejected. A non-numeric timestamp makes `Long.parseLong`
        // throw.
        String[] split = accountStr.split("_");
        if (split.length != 2) {
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }
        long l1 = System.currentTimeMillis() / 1000;
        long l2 = Long.parseLong(split[1]);
        // Absolute difference, so future timestamps age too: now 1,000,000 and stamp 1,000,500
        // give 500 seconds.
        long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        // The default is 2,592,000 seconds (30 days). `MESSAGE_TIME` = 7 gives 604,800, and the
        // `60L` keeps that product in long arithmetic.
        long times = 60 * 60 * 24 * 30;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int i = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * i;
        }
        // A configured value of 0 or less makes `times` non-positive, which turns off the expiry
        // check.
        if (l3 > times && times > 0) {
            return "该消息已过期";
        }
        String account = split[0];
        //通过userName获取用户信息
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        String token = tokenInfo.getToken();
        if (StrUtil.isNotBlank(token)) {
            // Picks "&" or "?" by whether a query already exists: "/page?id=3" becomes
            // "/page?id=3&auth=<token>".
            returnUrl = returnUrl.contains("?") ? (returnUrl + "&") : (returnUrl + "?");
            response.sendRedirect(returnUrl + "auth=" + token);
        } else {
            response.sendRedirect(returnUrl);
        }
        return null;
    }

    /**
     * Same as `toUrl`, but the target always gets `teacherType=tutor`.
     */
    @GetMapping("/toTutorUrl")
    @ApiLog("统一消息url 跳转地址")
    public String toTutorUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = request.getParameter("url");
        String n = request.getParameter("n");
        String s = request.getParameter("s");
        String returnUrl = URLUtil.decode(url);
        if (StrUtil.hasBlank(url, n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }
        String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, s1)) {
            log.error(" s={}, s1={}", s, s1);
            return "此链接无效，参数已被篡改";
        }
        // Added before decryption, so even the tokenless redirect carries it. The later `auth`
        // join then always uses "&".
        returnUrl += (returnUrl.contains("?") ? "&" : "?") + "teacherType=tutor";
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        String[] split = accountStr.split("_");
        if (split.length != 2) {
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }
        long l1 = System.currentTimeMillis() / 1000;
        long l2 = Long.parseLong(split[1]);
        long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        long times = 60 * 60 * 24 * 30;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int i = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * i;
        }
        if (l3 > times && times > 0) {
            return "该消息已过期";
        }
        String account = split[0];
        //通过userName获取用户信息
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        String token = tokenInfo.getToken();
        if (StrUtil.isNotBlank(token)) {
            returnUrl = returnUrl.contains("?") ? (returnUrl + "&") : (returnUrl + "?");
            response.sendRedirect(returnUrl + "auth=" + token);
        } else {
            response.sendRedirect(returnUrl);
        }
        return null;
    }

    /**
     * Same flow as `toTutorUrl`, including the `teacherType=tutor` parameter.
     */
    @GetMapping("/toDeptUrl")
    @ApiLog("统一消息url 跳转地址")
    public String toDeptUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String url = request.getParameter("url");
        String n = request.getParameter("n");
        String s = request.getParameter("s");
        String returnUrl = URLUtil.decode(url);
        if (StrUtil.hasBlank(url, n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }
        String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, s1)) {
            log.error(" s={}, s1={}", s, s1);
            return "此链接无效，参数已被篡改";
        }
        // Added before decryption, so even the tokenless redirect carries `teacherType=tutor`; the
        // later `auth` join then always uses "&".
        returnUrl += (returnUrl.contains("?") ? "&" : "?") + "teacherType=tutor";

        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        String[] split = accountStr.split("_");
        if (split.length != 2) {
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }
        long l1 = System.currentTimeMillis() / 1000;
        long l2 = Long.parseLong(split[1]);
        long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        long times = 60 * 60 * 24 * 30;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int i = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * i;
        }
        if (l3 > times && times > 0) {
            return "该消息已过期";
        }
        String account = split[0];
        //通过userName获取用户信息
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        String token = tokenInfo.getToken();
        if (StrUtil.isNotBlank(token)) {
            System.out.println("returnUrl--------------->" + returnUrl);
            returnUrl = returnUrl.contains("?") ? (returnUrl + "&") : (returnUrl + "?");
            response.sendRedirect(returnUrl + "auth=" + token);
        } else {
            response.sendRedirect(returnUrl);
        }
        return null;
    }

    /**
     * Same checks as `toUrl`, but it adds a Redis key and sends the token as `token` instead of
     * `auth`.
     */
    @GetMapping("/toUrlPc")
    public String toUrlPc(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String url = request.getParameter("url");
        String n = request.getParameter("n");
        String s = request.getParameter("s");
        String returnUrl = URLUtil.decode(url);
        if (StrUtil.hasBlank(url, n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }
        log.info("---toUrlPc---url="+url);
        // Here the digest covers the decoded url, unlike the other handlers, which use the raw
        // parameter.
        url = URLUtil.decode(url);
        log.info("---toUrlPc -decode--url="+url+"---n="+n);
        String s1 = MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, s1)) {
            log.error(" s={}, s1={}", s, s1);
            return "此链接无效，参数已被篡改";
        }
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }
        String[] split = accountStr.split("_");
        if (split.length != 2) {
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }
        long l1 = System.currentTimeMillis() / 1000;
        long l2 = Long.parseLong(split[1]);
        long l3 = l1 > l2 ? l1 - l2 : l2 - l1;
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        long times = 60 * 60 * 24 * 30;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int i = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * i;
        }
        if (l3 > times && times > 0) {
            return "该消息已过期";
        }
        String account = split[0];
        // 通过userName获取用户信息
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        String token = tokenInfo.getToken();
        // The key is "sso", then the UUID's hex digits without dashes, then
        // `RandomUtil.randomNumber()`.
        String uuid = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        // The key maps to the account for 60 seconds. It is written before the token check, so it
        // is stored even when the redirect carries no token.
        redisCache.setEx(uuid, account, 60l);
        if (StrUtil.isNotBlank(token)) {
            System.out.println("returnUrl--------------->" + returnUrl);
            // Both `key` and `token` are appended to the decoded url, choosing "&" or "?" by
            // whether it already has a query.
            response.sendRedirect(url + (url.contains("?") ? "&" : "?") + "key=" + uuid + "&token=" + token);
        } else {
            response.sendRedirect(returnUrl);
        }
        return null;
    }

    /**
     * Read only by `toUrlPc`.
     */
    @Autowired
    private BladeRedis redisCache;
}
