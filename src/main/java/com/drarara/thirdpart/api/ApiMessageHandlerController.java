/*
 * Serves signed message links that redirect the browser to a target URL, attaching this system's
 * token when the link identifies a known account. Every endpoint reads url, n and s and rejects
 * the link unless s equals infoAbstract(url, n). It then decrypts n into "account_timestamp" and
 * refuses links older than the MESSAGE_TIME limit. After that it looks up the local token and
 * redirects with it appended. The variants differ only in what they add to the target: toTutorUrl
 * and toDeptUrl add teacherType=tutor, and toUrlPc also stores a short-lived Redis key. Failures
 * return a plain text message; successful redirects return null because the response is already
 * committed.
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

/**
 * url 处理类
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/openApi/message")
@Api(value = "消息url处理类", tags = "第三方 消息url处理类 Api")
public class ApiMessageHandlerController {
    private static final Logger log = LoggerFactory.getLogger(ApiMessageHandlerController.class);



    /**
     * Only toUrlPc writes to Redis.
     */
    @Autowired
    private BladeRedis redisCache;


    @GetMapping("/toUrl")
    @ApiLog("统一消息url 跳转地址")
    public String toUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //加密传输的参数
        String url = request.getParameter("url") ;
        String  n = request.getParameter("n") ;
        String  s = request.getParameter("s");

        // The redirect uses the decoded url, while the signature below is computed on the raw
        // parameter as received.
        String returnUrl = URLUtil.decode(url);
        // A missing or blank url, n or s returns a text message instead of a redirect.
        if(StrUtil.hasBlank(url,n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }

        // The signature covers both url and n, so altering either the target or the encrypted
        // account makes the comparison fail.
        String serverSign=MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, serverSign)) {
            log.error(" s={}, s1={}", s, serverSign);
            return "此链接无效，参数已被篡改";
        }
        //解密账号和时间戳
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        // When decryption yields nothing, the user is still redirected, just without any auth
        // parameter.
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        // The plaintext must split into exactly two parts. An account that itself contains "_"
        // produces three or more parts and is rejected as a system error.
        String[] split = accountStr.split("_");
        if (split.length!=2){
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }

        //获取当前时间戳
        long now = System.currentTimeMillis() / 1000;
        //解密后的时间戳
        long timestamp = Long.parseLong(split[1]);
        //计算时间差
        long diff = now > timestamp ? (now - timestamp) : (timestamp - now);
        //判断消息是否过期,默认30天过期
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        // The timestamp is in seconds, and diff is an absolute value, so a timestamp in the future
        // is measured too. The default limit is 2592000 s (30 days). A numeric MESSAGE_TIME in
        // days overrides it; for example, 7 gives 604800 s.
        long times = 2592000L;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int days = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * days;
        }
        // Expiry applies only when the limit is positive, so MESSAGE_TIME of 0 or less means links
        // never expire.
        if ((diff> times) && times > 0) {
            return "该消息已过期";
        }

        String account=split[0];
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        //根据账号获取本系统token
        String token = tokenInfo.getToken();
        if (StrUtil.isNotBlank(token)) {
            returnUrl = returnUrl.contains("?") ?  (returnUrl + "&") :(returnUrl + "?") ;
            response.sendRedirect(returnUrl + "auth=" + token);
        }else{
            // An account with no local token still reaches the target, but without auth.
            response.sendRedirect(returnUrl);
        }
        return null;
    }

    /**
     * Runs the same checks as toUrl. The difference is that teacherType=tutor is added before
     * decryption, so every redirect carries it, including the one for a blank account.
     */
    @GetMapping("/toTutorUrl")
    @ApiLog("统一消息url 跳转地址")
    public String toTutorUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //加密传输的参数
        String url = request.getParameter("url") ;
        String  n = request.getParameter("n") ;
        String  s = request.getParameter("s");

        String returnUrl = URLUtil.decode(url);
        if(StrUtil.hasBlank(url,n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }

        String serverSign=MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, serverSign)) {
            log.error(" s={}, s1={}", s, serverSign);
            return "此链接无效，参数已被篡改";
        }

        returnUrl += (returnUrl.contains("?") ? "&" : "?") + "teacherType=tutor";

        //解密账号和时间戳
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        String[] split = accountStr.split("_");
        if (split.length!=2){
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }

        //获取当前时间戳
        long now = System.currentTimeMillis() / 1000;
        //解密后的时间戳
        long timestamp = Long.parseLong(split[1]);
        //计算时间差
        long diff = now > timestamp ? (now - timestamp) : (timestamp - now);
        //判断消息是否过期,默认30天过期
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        long times = 2592000L;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int days = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * days;
        }
        if ((diff> times) && times > 0) {
            return "该消息已过期";
        }

        String account=split[0];
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        //根据账号获取本系统token
        String token = tokenInfo.getToken();
        if (StrUtil.isNotBlank(token)) {
            returnUrl = returnUrl.contains("?") ?  (returnUrl + "&") :(returnUrl + "?") ;
            response.sendRedirect(returnUrl + "auth=" + token);
        }else{
            response.sendRedirect(returnUrl);
        }
        return null;
    }


    /**
     * Follows the same flow as toTutorUrl, including teacherType=tutor. It also prints the target
     * to standard output before redirecting with a token.
     */
    @GetMapping("/toDeptUrl")
    @ApiLog("统一消息url 跳转地址")
    public String toDeptUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //加密传输的参数
        String url = request.getParameter("url") ;
        String  n = request.getParameter("n") ;
        String  s = request.getParameter("s");


        String returnUrl = URLUtil.decode(url);
        if(StrUtil.hasBlank(url,n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }

        String serverSign=MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, serverSign)) {
            log.error(" s={}, s1={}", s, serverSign);
            return "此链接无效，参数已被篡改";
        }
        returnUrl += (returnUrl.contains("?") ? "&" : "?") + "teacherType=tutor";
        //解密账号和时间戳
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        String[] split = accountStr.split("_");
        if (split.length!=2){
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }

        //获取当前时间戳
        long now = System.currentTimeMillis() / 1000;
        //解密后的时间戳
        long timestamp = Long.parseLong(split[1]);
        //计算时间差
        long diff = now > timestamp ? (now - timestamp) : (timestamp - now);
        //判断消息是否过期,默认30天过期
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        long times = 2592000L;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int days = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * days;
        }
        if ((diff> times) && times > 0) {
            return "该消息已过期";
        }

        String account=split[0];
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        //根据账号获取本系统token
        String token = tokenInfo.getToken();
        if (StrUtil.isNotBlank(token)) {
            System.out.println("returnUrl--------------->" + returnUrl);
            returnUrl = returnUrl.contains("?") ?  (returnUrl + "&") :(returnUrl + "?") ;
            response.sendRedirect(returnUrl + "auth=" + token);
        }else{
            response.sendRedirect(returnUrl);
        }
        return null;
    }

    /**
     * Runs the same checks as toUrl but carries no ApiLog annotation. On success it appends both a
     * Redis key and the token.
     */
    @GetMapping("/toUrlPc")
    public String toUrlPc(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //加密传输的参数
        String url = request.getParameter("url") ;
        String  n = request.getParameter("n") ;
        String  s = request.getParameter("s");

        String returnUrl = URLUtil.decode(url);
        if(StrUtil.hasBlank(url,n, s)) {
            log.error("url={}, n={}, s={}", url, n, s);
            return "参数缺失";
        }

        String serverSign=MessageUrlRsaUtil.infoAbstract(url, n);
        if (!StrUtil.equals(s, serverSign)) {
            log.error(" s={}, s1={}", s, serverSign);
            return "此链接无效，参数已被篡改";
        }
        //解密账号和时间戳
        String accountStr = MessageUrlRsaUtil.decryptStr(n);
        if (StrUtil.isBlank(accountStr)) {
            response.sendRedirect(returnUrl);
            return null;
        }

        String[] split = accountStr.split("_");
        if (split.length!=2){
            log.error("系统错误,split={}",(Object) split);
            return "系统错误";
        }

        //获取当前时间戳
        long now = System.currentTimeMillis() / 1000;
        //解密后的时间戳
        long timestamp = Long.parseLong(split[1]);
        //计算时间差
        long diff = now > timestamp ? (now - timestamp) : (timestamp - now);
        //判断消息是否过期,默认30天过期
        String day = SysCache.getParamByKey("MESSAGE_TIME");
        long times = 2592000L;
        if (StrUtil.isNotBlank(day) && NumberUtil.isNumber(day)) {
            int days = NumberUtil.parseInt(day);
            times = 60L * 60 * 24 * days;
        }
        if ((diff> times) && times > 0) {
            return "该消息已过期";
        }

        String account=split[0];
        // The "sso" key is written to Redis for 60 seconds whether or not a token was found, but
        // it is only sent to the target when a token exists.
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        //根据账号获取本系统token
        String token = tokenInfo.getToken();
        //将认证信息存入到redis
        String security = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        //保存到redis,有效时间1分钟
        redisCache.setEx(security, account, 1L * 60);

        if (StrUtil.isNotBlank(token)) {
            System.out.println("returnUrl--------------->" + returnUrl);
            returnUrl = returnUrl.contains("?") ?  (returnUrl + "&") :(returnUrl + "?") ;
            response.sendRedirect(returnUrl + "key=" + security+"&token="+token);
        }else{
            response.sendRedirect(returnUrl);
        }
        return null;
    }

}
