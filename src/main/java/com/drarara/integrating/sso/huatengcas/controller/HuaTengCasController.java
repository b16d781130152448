/*
 * Runs the sign-on handshake across three endpoints. login sends a browser without a ticket to the
 * sign-on server. With a ticket, it validates through CasUtil and redirects to the target with an
 * access token and a one-time Redis key. redirectUrl swaps that key for a second key for the admin
 * front end, and logout forwards to the server's logout. Redis holds the account under each key
 * for 60 seconds.
 */
package com.drarara.integrating.sso.huatengcas.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.sso.huatengcas.utils.CasUtil;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 华腾cas单点登录接口
 */
@Controller
@RequestMapping("/v1/openApi/sso")
public class HuaTengCasController {
    private static final Logger log = LoggerFactory.getLogger(HuaTengCasController.class);

    /**
     * Holds account names under the short-lived "security" and "sso" keys.
     */
    @Autowired
    private BladeRedis redisCache;


    @ApiLog(value = "sso单点登陆")
    @RequestMapping(value = {"/huatengcas/login"})
    public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas","cas_url");
        String client_id = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas","client_id");
        String url = "";
        // Only a null cas_url is checked, and the error is raised before any redirect.
        if(casUrl == null)
            throw new Exception("请检查第三方配置--华腾cas 是否开启");
        if(CasUtil.hasTicket(request)) {
            // 有ticket的请求方式,请求cas认证用户，获取用户信息，登陆成功后储存用户信息在session中
            String casValidateUrl = casUrl + "/serviceValidate";
            LoginUser loginUser = CasUtil.getLoginUser(request, casValidateUrl);
            log.info("loginUser=========="+loginUser.toString());
            HttpSession session = request.getSession();
            if (loginUser.isLogin()) {
                // 登陆用户，储存cas用户信息
                CasUtil.login(loginUser, session);
                // 生成60秒有效的一次性security凭证
                String security  = "security"+ UUID.randomUUID().toString().replaceAll("-","")+ RandomUtil.randomNumber();
                redisCache.setEx(security, loginUser.getAccount(),60L);
                TokenInfo token = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
                String targetUrl = CasUtil.getTargetUrl(request);
                // A target that already has "?" gets "&token=…&t=…"; otherwise it gets
                // "?t=…&token=…". Either way a query string exists, so "&security=" can always be
                // appended.
                if(targetUrl.contains("?")){
                    url = targetUrl+"&token="+token.getToken()+ "&t="+ DateUtil.currentSeconds();
                }else{
                    url  = targetUrl + "?t="+DateUtil.currentSeconds()+"&token="+token.getToken();
                }
                log.info("转发的Url======="+targetUrl);
                url += "&security="+security;
                response.sendRedirect(url);
            } else {
                log.error("未获取到用户信息 或者票据无效 登出");
                // A ticket that yields no logged-in user sends the browser to the server's logout,
                // with the same service URL as login.
                String logoutUrl = CasUtil.getLogoutUrl(request, casUrl);
                log.info("登出 logoutUrl={}", logoutUrl);
                response.sendRedirect(logoutUrl);
            }
        }else {
            // 没有ticket的请求方式，cas认证用户
            String casLoginUrl = CasUtil.getCasLoginUrl(request, casUrl,client_id);
            log.info("没有携带票据 跳转重新登录界面 casLoginUrl={}", casLoginUrl);
            // 请求cas认证用户，进行跳转
            response.sendRedirect(casLoginUrl);
        }
    }

    @ApiLog("华腾cas，准备跳转vue登陆页面")
    @GetMapping(value = "/huatengcas/redirectUrl")
    public String redirectUrl(String security){
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas","saber_cas_login_url");
        if(!StrUtil.hasBlank(security)){
            if(security.startsWith("security") && redisCache.exists(security)){
                String account = redisCache.get(security)+"";
                redisCache.del(security);
                String key = "sso"+ UUID.randomUUID().toString().replaceAll("-","")+ RandomUtil.randomNumber();
                redisCache.setEx(key,account,60L);
                log.info("跳转后端vue 单点登录页面url={}",saberCasLoginUrl+"?key="+key);
                return "redirect:"+saberCasLoginUrl+"?key="+key;
            }
        }
        log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}",saberCasLoginUrl);
        return "redirect:"+saberCasLoginUrl;
    }



    @GetMapping({"/huatengcas/logout"})
    @ApiLog("华腾cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas","cas_url");
        response.sendRedirect(CasUtil.getLogoutUrl(request, casUrl));
    }
}
