/*
 * Runs a CAS single sign-on handshake in three endpoints. login either redirects to the CAS server
 * or, once CasUtil yields a user account, stores that account in Redis under a one-time random key
 * and redirects to a front-end login page with only the key in the URL. redirectUrl swaps a
 * still-live "security" key for a fresh "sso" key and redirects again with a target URL. logout
 * redirects to the CAS logout URL. The Redis keys are the only state the endpoints share, and
 * redirectUrl works only on a key that login created less than a minute earlier.
 */
package com.drarara.integrating.sso.jinzhicas.controller;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.sso.jinzhicas.utils.CasUtil;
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
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.core.tool.utils.UrlUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class JinZhiCasController {
    private static final Logger log = LoggerFactory.getLogger(JinZhiCasController.class);
    @Autowired
    private BladeRedis redisCache;

    @RequestMapping(value = CasUtil.CAS_LOGIN)
    public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Besides choosing the URL and secret below, type "web" or "app" selects that client's
        // settings. Any other value, or no value, falls through to the "saber" settings.
        String parameterType = request.getParameter("type"); //login时有type参数，获取保存到用户信息里或者关于密钥或者地址有关的
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "cas_url");
        // A missing cas_url aborts the request before any redirect is sent.
        if (casUrl == null) throw new Exception("请检查第三方配置--Jinzhicas 是否开启");
        // The first visit has no ticket, so it goes to CAS. CAS then sends the browser back here
        // with one, and that request takes the else branch.
        if (CasUtil.isBlankTicket(request)) {
            String casLoginUrl = CasUtil.getCasLoginUrl(request, casUrl);
            log.info("Jinzhicas 没有携带票据 跳转重新登录界面 casLoginUrl={}", casLoginUrl);
            response.sendRedirect(casLoginUrl);
        } else {
            String userAccount = CasUtil.getUserAccount(request, casUrl);
            // An empty account sends the browser to CAS logout rather than looping back to login.
            if (StrUtil.isBlank(userAccount)) {
                log.error("未获取到用户信息 或者票据无效 登出");
                String logoutUrl = CasUtil.getLogoutUrl(request, casUrl);
                log.info("登出 logoutUrl={}", logoutUrl);
                response.sendRedirect(logoutUrl);
            } else {
                //服务器redis保存用户信息
                //保存到redis里面，再跳转前端自己获取token
                //可以保存到redis，防止被盗用
                String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                // The account stays readable under this key for only 60 seconds.
                redisCache.setEx(security, userAccount, 60L);

                String url = "";
                String secret = "";
                String targetUrl = CasUtil.getTargetUrl(request);
                // For example, type=app reads app_cas_login_url and app_secret.
                if (StrUtil.isNotBlank(parameterType) && parameterType.equals("web")) {
                    url = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "web_cas_login_url");
                    secret = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "web_secret");
                } else if (StrUtil.isNotBlank(parameterType) && parameterType.equals("app")) {
                    url = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "app_cas_login_url");
                    secret = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "app_secret");
                } else {
                    url = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "saber_cas_login_url");
                    secret = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "saber_secret");
                }

                //获取token，如果token没有获取到就抛出异常
                TokenInfo token = GetSysUserAcessToken.getTokenInfoWithClient(userAccount, secret);
                if (StrUtil.isBlank(token.getToken())) {
                    log.error("获取系统token失败：token={}", token.getToken());
                    throw new Exception("获取系统token失败");
                }
                String returnUrl;
                // With a target URL, the result is url?key=security…&targetUrl=<encoded>. Without
                // one, only the key is appended.
                if (StringUtil.isNotBlank(targetUrl)) {
                    returnUrl = url + "?key=" + security + "&targetUrl=" + UrlUtil.encode(targetUrl, "UTF-8");
                } else {
                    returnUrl = url + "?key=" + security;
                }

                log.info("跳转后端vue 单点登录页面url={}", returnUrl);
                response.sendRedirect(returnUrl);

            }

        }

    }

    /**
     * 后端vue 重定向了，刷新一下地址，保证有用户信息，从redis获取，
     */
    @GetMapping(CasUtil.DEF_TARGET_URI)
    public String redirectUrl(String security, String redirectUrl, String type) {
        //1、从redis获取userAccount，
        //2、生成新的key，跳转界面
        String url = "";
        // Uses the same type-to-URL choice as login, but without the secret.
        if (StrUtil.isNotBlank(type) && type.equals("web")) {
            url = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "web_cas_login_url");
        } else if (StrUtil.isNotBlank(type) && type.equals("app")) {
            url = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "app_cas_login_url");
        } else {
            url = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "saber_cas_login_url");
        }
        // A blank or unprefixed key, a blank redirectUrl, or a key that has expired or was already
        // used sends the browser to the bare login page with no parameters.
        if (StrUtil.hasBlank(security) || StrUtil.hasBlank(redirectUrl) || !security.startsWith("security") || !redisCache.exists(security)) {
            log.info("非法请求直接跳转到-单点登录页面，不带参数 url = {}", url);
            return "redirect:" + url;
        }
        String account = redisCache.get(security) + "";
        // Deleting the key right after reading it makes each "security" key single-use.
        redisCache.del(security);

        // The new key carries the same account, again for 60 seconds, under an "sso" prefix.
        String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        redisCache.setEx(key, account, 60L);
        log.info("跳转后端vue 单点登录页面url={}", url + "?key=" + key);
        return "redirect:" + url + "?key=" + key + "&targetUrl=" + UrlUtil.encode(redirectUrl, "UTF-8");
    }

    @GetMapping(CasUtil.CAS_LOGOUT)
    @ApiLog(value = "联弈cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "cas_url");
        // Logout needs no local state and only builds the CAS logout URL from cas_url.
        response.sendRedirect(CasUtil.getLogoutUrl(request, casUrl));
    }


}
