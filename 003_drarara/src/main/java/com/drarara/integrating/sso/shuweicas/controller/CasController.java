/*
 * Runs a CAS single sign-on round trip. Each entry point reads the CAS base URL from the swCas
 * third-party config. A request without a ticket is redirected to the CAS login page; a request
 * with a ticket has it validated through CasUtils and is redirected onward. On success, ssoLogin
 * stores the account in Redis under a random one-minute security key and redirects to the target
 * URL with a system token and that key. redirectUrl later swaps that key for a second one-minute
 * sso key and hands it to the admin login page, ssoLoginApp lands on the mobile H5 home page, and
 * logout redirects to CAS logout.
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
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 树维cas
 */
@Controller
@RequestMapping("/v1/openApi/sso")
public class CasController {

    private static final Logger log = LoggerFactory.getLogger(CasController.class);

    /**
     * Shared store for the short-lived keys: ssoLogin and ssoLoginApp write the security key, and
     * redirectUrl reads it, deletes it and writes a new sso key.
     */
    @Autowired
    private BladeRedis redisCache;

    /**
     * Called only from ssoLogin, to bind an openId/appId pair to the account that just logged in.
     */
    @Autowired
    private IWxUserService wxUserService;

    /**
     * One handler covers both legs of the login: it branches on whether the request carries a CAS
     * ticket.
     */
    @ApiLog("sso单点登陆")
    @GetMapping("/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");             //树维cas_url
        // A blank base URL means the integration is not configured, so the request fails before
        // any redirect is sent.
        if (StrUtil.isBlank(casUrl)) {
            throw new Exception("请检查第三方配置--树维cas 是否开启");
        }
        String openId = request.getParameter("openId");
        String appId = request.getParameter("appId");
        // Built even when openId or appId is null, when it holds the text "null", but it is
        // appended only when isBind is true; openId=abc, appId=wx1 gives "&openId=abc&appId=wx1".
        String parmas = "&" + "openId" + "=" + openId + "&" + "appId" + "=" + appId;
        boolean isBind = false;
        // hasBlank is true if either value is null or blank, so binding needs both parameters.
        if (!StrUtil.hasBlank(openId, appId)) {
            isBind = true;
        }

        // All three CAS endpoints derive from the one configured base by appending a fixed path.
        String casValidateUrl = casUrl + "/serviceValidate";
        String casLoginUrl = casUrl + "/login";
        String casLogoutUrl = casUrl + "/logout";

        try {
            if (CasUtils.hasTicket(request)) {
                String targetUrl = CasUtils.getTargetUrl(request);
                log.info("targetUrl=========" + targetUrl);
                // The ticket is checked against the CAS serviceValidate endpoint; isLogin() on the
                // result decides which branch runs.
                LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);
                log.info("loginUser==========" + loginUser.toString());
                HttpSession session = request.getSession();
                if (loginUser.isLogin()) {  //如果能获取用户信息，表示已经登录了
                    CasUtils.login(loginUser, session);
                    // The key is "security", then the UUID's 32 hex characters with dashes
                    // stripped, then one random digit, so each login gets its own key.
                    String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                    // The account lives for 60 seconds; after that redirectUrl no longer finds the
                    // key and falls back to the admin login page without parameters.
                    redisCache.setEx(security, loginUser.getAccount(), 60L);

                    String url = "";
                    TokenInfo token = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
                    // Picks the separator so the query stays well formed: target "a?x=1" gets
                    // "&token=…&t=…", while target "a" gets "?t=…&token=…"; t is the current epoch
                    // time in seconds.
                    if (targetUrl.contains("?")) {
                        //地址中有参数
                        url = targetUrl + "&" + "token" + "=" + token.getToken() + "&" + "t" + "=" + DateUtil.currentSeconds();
                    } else {
                        url = targetUrl + "?" + "t" + "=" + DateUtil.currentSeconds() + "&" + "token" + "=" + token.getToken();
                    }

                    //绑定
                    if (isBind) {
                        // Binding runs after the token is built, and its result is only logged, so
                        // a failed bind does not stop the redirect.
                        log.info("appId={},openId={},account={}", appId, openId, loginUser.getAccount());
                        boolean bind = wxUserService.bind(appId, openId, loginUser.getAccount());
                        log.info("绑定" + (bind ? "成功" : "失败"));
                    }

                    log.info("转发的Url=======" + targetUrl);
                    // Appending with "&" is well formed here because both branches above have
                    // already opened a query string.
                    url = url + "&security=" + security;
                    //跳转到业务系统
                    response.sendRedirect(url);
                } else {
                    //校验失败
                    log.info("用户未登录，或者票据无效，登出");
                    // A failed validation goes to CAS logout rather than login, which clears the
                    // CAS session before the user tries again.
                    String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
                    if (isBind) {
                        logoutUrl += parmas;
                    }
                    response.sendRedirect(logoutUrl);
                }
            } else {
                // No ticket yet: first leg of the flow, so CAS login is asked to return to this
                // request.
                log.info("请求地址未携带票据 ");
                //请求地址中不携带任何票据的时候，跳转到登录页面
                String loginUrl = CasUtils.getLoginUrl(request, casLoginUrl);
                if (isBind) {
                    loginUrl += parmas;
                }
                response.sendRedirect(loginUrl);
            }
        } catch (Exception e) {
            // Logged and rethrown so the servlet container still sees the failure.
            e.printStackTrace();
            log.error("单点登陆失败，错误信息={}", e.toString());
            throw e;
        }
    }

    /**
     * Same ticket flow as ssoLogin, but it validates through getLoginUserApp and lands on the
     * mobile page. It reads no target URL and binds no openId; the pair is only carried on the CAS
     * redirects.
     */
    @ApiLog("sso单点登陆App首页")
    @GetMapping("/ssoLoginApp")
    public void ssoLoginApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");             //树维cas_url
        if (StrUtil.isBlank(casUrl)) {
            throw new Exception("请检查第三方配置--树维cas 是否开启");
        }
        String openId = request.getParameter("openId");
        String appId = request.getParameter("appId");
        String parmas = "&" + "openId" + "=" + openId + "&" + "appId" + "=" + appId;
        boolean isBind = false;
        if (!StrUtil.hasBlank(openId, appId)) {
            isBind = true;
        }

        String casValidateUrl = casUrl + "/serviceValidate";
        String casLoginUrl = casUrl + "/login";
        String casLogoutUrl = casUrl + "/logout";

        try {
            if (CasUtils.hasTicket(request)) {
                LoginUser loginUser = CasUtils.getLoginUserApp(request, casValidateUrl);
                log.info("getLoginUserApp  = " +loginUser.toString());
                HttpSession session = request.getSession();
                if (loginUser.isLogin()) {  //如果能获取用户信息，表示已经登录了
                    CasUtils.login(loginUser, session);
                    String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                    redisCache.setEx(security, loginUser.getAccount(), 60L);

                    String url = "";
                    TokenInfo token = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());


                    // APP_ADDR, the mobile base address, must be set, otherwise the login fails
                    // after the CAS session was already recorded.
                    String app_addr = SysCache.getParamByKey("APP_ADDR");  //APP_ADDR--业务参数设置-移动端地址，参数不能为空
                    if (app_addr == null || app_addr.isEmpty()) {
                        throw new Exception("业务参数设置-移动端地址，参数不能为空");
                    }
                    // Drops any fragment so the token can precede the fixed home route:
                    // "h5/index.html#/x" becomes "h5/index.html".
                    if (app_addr.contains("#")) {
                        app_addr = app_addr.substring(0, app_addr.indexOf("#"));
                    }
                    //跳转到h5移动页
                    String appUrl = app_addr + "?auth=" + token.getToken() + "/#/pages/general/home/home";
                    // The token is replaced by asterisks in the logged URL.
                    log.info("appUrl = " + StrUtil.replace(appUrl, token.getToken(), "******"));
                    response.sendRedirect(appUrl);
                } else {
                    //校验失败
                    log.info("请求地址未携带票据 ");
                    //走这种逻辑后退到登录页，重新登一次。
                    String loginUrl = casLoginUrl + "?" +
                            "service" + "=" + CasUtils.getBasePath(request) + "v1/openApi/sso/ssoLoginApp";
                    // On failed validation the service URL points back to ssoLoginApp, base path
                    // plus v1/openApi/sso/ssoLoginApp, so the user logs in again instead of being
                    // logged out as in ssoLogin.
                    log.info("sendRedirect loginUrl = " + loginUrl);
                    if (isBind) {
                        loginUrl += parmas;
                    }
                    response.sendRedirect(loginUrl);
                }
            } else {
                log.info("请求地址未携带票据 ");
                //请求地址中不携带任何票据的时候，跳转到登录页面
                //走这种逻辑后退到登录页，重新登一次。
                String loginUrl = casLoginUrl + "?" +
                        "service" + "=" + CasUtils.getBasePath(request) + "v1/openApi/sso/ssoLoginApp";

                log.info("sendRedirect loginUrl = " + loginUrl);
                if (isBind) {
                    loginUrl += parmas;
                }
                response.sendRedirect(loginUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("单点登陆失败，错误信息={}", e.toString());
            throw e;
        }
    }

    /**
     * Exchanges a one-time security key for a fresh sso key. The first key is deleted as soon as
     * it is read, so a second call with the same key takes the invalid branch.
     */
    @ApiLog("sso单点登陆，准备跳转vue登陆页面")
    @GetMapping("/redirectUrl")
    public String redirectUrl(String security) {
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "saber_cas_login_url");         //管理端单点登录页面地址
        // A blank, missing or expired key gets the admin single sign-on page with no key at all.
        if (StrUtil.hasBlank(security) || !redisCache.exists(security)) {
            //请求非法
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
            return "redirect:" + saberCasLoginUrl; //直接跳转到管理端的单点登录页面
        }
        // Concatenating "" turns the stored value into a String.
        String account = redisCache.get(security) + "";
        redisCache.del(security);
        String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        //保存1分钟，把用户账号放进去
        redisCache.setEx(key, account, 60L);
        log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
        // Because the class is a @Controller, the "redirect:" view name makes Spring send an HTTP
        // redirect.
        return "redirect:" + saberCasLoginUrl + "?key=" + key;
    }

    @GetMapping("/logout")
    @ApiLog("树维cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("swCas", "cas_url");             //树维cas_url
        if (StrUtil.isBlank(casUrl)) {
            throw new Exception("请检查第三方配置--树维cas 是否开启");
        }

        String casLogoutUrl = casUrl + "/logout";
        // CasUtils derives the logout URL from the current request and the CAS logout endpoint.
        String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
        response.sendRedirect(logoutUrl);
    }

}
