/*
 * Runs CAS single sign-on against the CAS base URL configured under "swCas". ssoLogin sends a
 * browser that has no ticket to the CAS login page. With a ticket, it validates it, stores the
 * account in Redis for 60 seconds under a random "security" key, obtains a platform token and
 * redirects to the target URL carrying the token, a timestamp and that key. redirectUrl then swaps
 * the security key for a new 60-second "sso" key and redirects to the configured management login
 * page. When both openId and appId are given, the login flow also binds that WeChat user to the
 * account and carries both values through the CAS redirects.
 */
package com.drarara.integrating.sso.shuweicas.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.sso.shuweicas.utils.CasUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.wechat.mp.service.IWxUserService;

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
 * 树维CAS 登录拦截
 */
@Controller
@RequestMapping(value = "/v1/openApi/sso")
public class CasController {
    private static final Logger log = LoggerFactory.getLogger(CasController.class);

    /**
     * Holds the short-lived "security" and "sso" keys that ssoLogin and redirectUrl pass between
     * each other.
     */
    @Autowired
    private BladeRedis redisCache;

    @Autowired
    private IWxUserService wxUserService;

    @ApiLog("sso单点登陆")
    @GetMapping("/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The validate, login and logout addresses are all derived from this base, so a blank
        // value stops the request before any redirect.
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
        if(StrUtil.isBlank(casUrl)){
            throw new Exception("请检查第三方配置--树维cas 是否开启");
        }
        String openId = request.getParameter("openId");
        String appId = request.getParameter("appId");
        // Built even when a value is missing but appended only when isBind is true; openId=o1 and
        // appId=a1 give "&openId=o1&appId=a1".
        String parmas = "&openId=" + openId + "&appId=" + appId;
        boolean isBind = false;
        // Binding is enabled only when both parameters are non-blank.
        if (!StrUtil.hasBlank(openId, appId)) {
            isBind = true;
        }
        String casValidateUrl = casUrl + "/serviceValidate";
        String casLoginUrl = casUrl + "/login";
        String casLogoutUrl = casUrl + "/logout";
        try {
            boolean hasTicket = CasUtils.hasTicket(request);
            if (hasTicket) {
                //携带票据
                String targetUrl = CasUtils.getTargetUrl(request);
                log.info("targetUrl=========" + targetUrl);
                LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);
                log.info("loginUser==========" + loginUser.toString());
                HttpSession session = request.getSession();
                if (loginUser.isLogin()) {
                    //登录验证成功
                    CasUtils.login(loginUser, session);
                    // The key is "security", a 32-character hex UUID and one random digit; it
                    // expires after 60 seconds, so redirectUrl must be reached within that window.
                    String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                    redisCache.setEx(security, loginUser.getAccount(), 60L);
                    String url = "";
                    //根据用户登录获取用户token
                    TokenInfo token = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
                    // A target of "/p" without a query gives "/p?t=1700000000&token=TOKEN"; when a
                    // query is already present the token is appended directly, followed by "&t=".
                    if(targetUrl.contains("?")) {
                        url = targetUrl + token.getToken() + "&t=" + DateUtil.currentSeconds();

                    } else {
                        url = targetUrl + "?" + "t=" + DateUtil.currentSeconds() + "&token=" + token.getToken();
                    }

                    if(isBind){
                        log.info("appId={},openId={},account={}", appId, openId,loginUser.getAccount());
                        // A failed bind is only logged; the redirect below still happens.
                        boolean bind = wxUserService.bind(appId, openId, loginUser.getAccount());
                        log.info("绑定" + ((bind) ? "成功" : "失败"));}
                    log.info("转发的Url=======" + targetUrl);
                    // Both branches above already open a query string, so the security key is
                    // joined with "&".
                    url = url + "&security=" + security;
                    response.sendRedirect(url);
                } else {
                    //票据无效 或者用户未登录
                    log.info("用户未登录，或者票据无效，登出");
                    // An invalid ticket or a user who is not logged in is sent to CAS logout, with
                    // the bind parameters carried along when present.
                    String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
                    if(isBind) {
                        logoutUrl += parmas;
                    }
                    response.sendRedirect(logoutUrl);
                }

            } else {
                //未携带票据
                log.info("请求地址未携带票据 ");
                // The bind parameters are appended so they reach this endpoint again together with
                // the ticket.
                String loginUrl = CasUtils.getLoginUrl(request, casLoginUrl);
                if(isBind) {
                    loginUrl += parmas;
                }
                response.sendRedirect(loginUrl);
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the framework's error handling produces the
            // response.
            e.printStackTrace();
            log.error("单点登陆失败，错误信息={}", e.toString());
            throw e;
        }


    }
    @ApiLog("sso单点登陆，准备跳转vue登陆页面")
    @GetMapping("/redirectUrl")
    public String redirectUrl(String security) {
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "saber_cas_login_url");
        // A blank, unknown or expired key sends the caller to the login page without a key.
        if(StrUtil.hasBlank(security) || !redisCache.exists(security) ){
            //非法请求--去管理端
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}",saberCasLoginUrl);
            return "redirect:" + saberCasLoginUrl;
        }
        // Concatenating "" turns the cached value into a String.
        String account = redisCache.get(security) +"";
        // Deleting the key before issuing the next one makes each security key usable once.
        redisCache.del(security);
        // Same format and 60-second lifetime as the security key; the login page receives it as
        // the "key" parameter.
        String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        redisCache.setEx(key,account,60L);
        log.info("跳转后端vue 单点登录页面url={}",saberCasLoginUrl + "?key=" + key);
        return "redirect:" + saberCasLoginUrl + "?key=" + key;
    }

    @GetMapping("/logout")
    @ApiLog("树维cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");
        if(StrUtil.isBlank(casUrl)){
            throw new Exception("请检查第三方配置--树维cas 是否开启");
        }
        String casLogoutUrl = casUrl + "/logout";
        // Redirects to the CAS logout address, which CasUtils builds from the request.
        String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
        response.sendRedirect(logoutUrl);
    }
}
