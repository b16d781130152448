/*
 * Handles the CAS single sign-on entry points configured under "sudi_cas", plus two mobile-app
 * entry points that identify the user through a DES-encrypted parameter. In the web flow, ssoLogin
 * validates the CAS ticket and stores a one-time "security" key in Redis for 60 seconds, mapped to
 * the account. It then redirects to the target URL with a timestamp, an access token and that key.
 * redirectUrl must then be called within those 60 seconds: it consumes the key once and swaps it
 * for a fresh 60-second "sso" key for the back-end login page. appLogin and readMessage each
 * decrypt a user name, obtain that user's token and redirect with it appended as "auth".
 */
package com.drarara.integrating.sso.sudicase.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.sso.shuweicas.utils.CasUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.integrating.sso.sudicase.service.ISudiFileService;
import com.drarara.integrating.sso.sudicase.utils.CasUtil;
import com.drarara.integrating.sso.sudicase.utils.DesUtil;
import com.drarara.thirdpart.entity.MessageSudy;
import com.drarara.thirdpart.service.IMessageSudyService;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;
import org.jasig.cas.client.validation.Assertion;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.utils.StringUtil;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * sudi 单点登陆对接
 */
@Controller
@RequestMapping("/v1/openApi/sso")
@Slf4j
public class SudiController {

    /**
     * Shared one-time key store: ssoLogin writes "security…" keys, and redirectUrl reads, deletes
     * and replaces them with "sso…" keys, each mapping to an account name.
     */
    @Autowired
    private BladeRedis redisCache;
    @Autowired
    private ISudiFileService sudiFileService;
    /**
     * Used only by readMessage, to find a user's message and mark it read.
     */
    @Autowired
    private IMessageSudyService messageSudyService;

    /**
     * There are three outcomes: no ticket sends the browser to CAS login, a valid ticket sends it
     * to the target URL, and an invalid ticket sends it to CAS logout.
     */
    @ApiLog("sso单点登陆")
    @GetMapping ("/sudi/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response, ModelMap attribute) throws Exception {
        // A missing "sudi_cas" record means the integration is not configured, so the method stops
        // before building any CAS URL.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("sudi_cas");
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--cas 是否开启");
        }
        //苏迪cas服务地址
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_url");
        // The validate, login and logout endpoints are all derived from cas_url; for example,
        // cas_url "X" gives "X/serviceValidate", "X/login" and "X/logout".
        String casValidateUrl = casUrl + "/serviceValidate";
        // 登录地址
        String casLoginUrl = casUrl + "/login";
        String casLogoutUrl = casUrl + "/logout";
        try {
            if (CasUtils.hasTicket(request)) {
                //获取外链地址
                String targetUrl = CasUtils.getTargetUrl(request);
                log.info("targetUrl=========" + targetUrl);
                //校验用户
                LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);
                log.info("loginUser==========" + loginUser.toString());
                HttpSession session = request.getSession();
                String loginName = (String) session.getAttribute("cas.client.user");
                log.info("loginName==========" + loginName);
                Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
                log.info("assertion==========" + assertion.toString());
                // Only a user that CasUtils reports as logged in reaches the key and token steps;
                // otherwise the branch below sends the browser to CAS logout.
                if (loginUser.isLogin()) {
                    // 写用户登陆标识放到 session
                    CasUtils.login(loginUser, session);
                    // 生成一次性的登陆凭证security，与账号关联存入redis，60秒有效
                    String security = "security" + cn.hutool.core.lang.UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                    // The 60-second lifetime is the window in which the target page must hand the
                    // key back to redirectUrl before it expires.
                    redisCache.setEx(security, loginUser.getAccount(),60L);
                    //苏迪-外链页面
                    String url="";
                    String token="";
                    TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
                    token=tokenInfo.getToken();
                    // 将时间戳和token以参数形式拼接到地址中
                    if (targetUrl.contains("?")){
                        url = targetUrl + "&t=" + DateUtil.currentSeconds() + "&token=" + token;
                    }else {
                        url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token;
                    }
                    // The logged URL has its token masked, and the security key is appended only
                    // afterwards, so neither value appears in this log line.
                    log.info("转发的Url======="+url.replace("&token=" + token, "&token=***"));
                    //苏迪-返回sudi中转登陆的key
                    url =  url+ "&security="+ security;
                    response.sendRedirect(url);
                } else {
                    log.info("用户未登录，或者票据无效，登出");
                    // The logout URL is built from the current request and casLogoutUrl by
                    // CasUtils.
                    String logoutUrl= CasUtils.getLogoutUrl(request,casLogoutUrl);
                    response.sendRedirect(logoutUrl);
                }
            } else {
                //请求地址未携带票据
                log.info("请求地址未携带票据 ");
                // When no ticket is present, the browser is sent to CAS login, built from the
                // current request and casLoginUrl.
                String loginUrl= CasUtils.getLoginUrl(request,casLoginUrl);
                response.sendRedirect(loginUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("单点登陆失败，错误信息={}", e.toString());
            // The exception is rethrown after logging, so the failure reaches the caller instead
            // of ending in a redirect.
            throw e;
        }
    }

    /**

     * 跳转到后端vue单点登录页面
     * security只能使用一次，重复请求会判定为非法请求，直接跳转且不带参数
     * @param security
     * @return
     */
    @ApiLog("cas，准备跳转vue登陆页面")
    @GetMapping("/sudi/redirectUrl")
    public String redirectUrl(String security) {
        //vue单点登录页面
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "saber_cas_login_url");
        // The key must be non-blank and still present in Redis; deleting it right after the read
        // makes it single-use, so a reused or expired key falls through to the parameterless
        // redirect.
        if (!StrUtil.hasBlank(security) && redisCache.exists(security)) {
            // Appending "" turns the stored value into a String.
            String account=redisCache.get(security)+"";
            redisCache.del(security);
            // A new "sso" key is issued, so the login page receives a different value from the one
            // that travelled through the external target URL, again valid for 60 seconds.
            String key = "sso" + cn.hutool.core.lang.UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
            redisCache.setEx(key, account,60L);
            log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
            // The "redirect:" prefix makes Spring MVC send a redirect instead of resolving a view.
            return "redirect:" + saberCasLoginUrl + "?key=" + key;
        }
        log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
        return "redirect:" + saberCasLoginUrl;
    }
    @GetMapping("/sudi/logout")
    @ApiLog("cas单点登出")
    public void logout(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_url");
        // Logout uses CasUtil with the bare cas_url, whereas ssoLogin builds its logout URL with
        // CasUtils and the "/logout" suffix.
        response.sendRedirect(CasUtil.getLogoutUrl(request,casUrl));
    }
    @ApiLog("sso单点登陆")
    @GetMapping("/sudi/appLogin")
    public void appLogin(HttpServletRequest request, HttpServletResponse response, String secureKey,String openId) throws Exception {
        log.info("secureKey=========" + secureKey);
        log.info("openId=========" + openId);
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("sudi_cas");
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--cas 是否开启");
        }
        // APP_ADDR must be set because appAddr, derived from it, is the fallback destination when
        // the key is absent or any step fails.
        String appUrl = SysCache.getParamByKey("APP_ADDR");
        if (appUrl != null && !appUrl.isEmpty()) {
            String appAddr = appUrl + "pages/general/home/home?service=dorm";
            String appTargetUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "app_target_url");
            log.info("第三方配置-移动端跳转地址配置--------" + appTargetUrl);
            // An empty app_target_url is treated as a configuration error and thrown rather than
            // redirected.
            if (appTargetUrl != null && !appTargetUrl.isEmpty()) {
                try {
                    if (StringUtil.isNotBlank(secureKey)) {
                        String deskey= SysCache.getParamByKey("SUDI_APP_DESKEY");
                        log.info("deskey configured = " + StringUtil.isNotBlank(deskey));

                        // secureKey is decrypted with the SUDI_APP_DESKEY system parameter, and
                        // the result is parsed as JSON whose loginName field names the user.
                        String decoded = DesUtil.decrypt(secureKey, deskey);
                        log.info("decoded = " + decoded);

                        com.alibaba.fastjson.JSONObject retObject = com.alibaba.fastjson.JSONObject.parseObject(decoded);
                        // String.valueOf turns a missing loginName into the text "null" rather
                        // than a null reference.
                        String  userName= String.valueOf(retObject.get("loginName"));
                        log.info("userName = " + userName);

                        //通过loginName 获取令牌
                        TokenInfo token = GetSysUserAcessToken.getTokenInfo(userName);
                        //拼接令牌token
                        appTargetUrl = appTargetUrl + "&auth=" + token.getToken();
                        // The token is added with "&auth=", so the configured app_target_url is
                        // expected to already carry a query string.
                        log.info("跳转地址----------------" + appTargetUrl.replace("&auth=" + token.getToken(), "&auth=***"));
                        response.sendRedirect(appTargetUrl);
                    } else {
                        log.info("请求地址未携带票据 ");
                        response.sendRedirect(appAddr);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("单点登陆失败，错误信息={}", e.toString());
                    // Failures here are not rethrown. The method redirects to the app home page
                    // only if the response is uncommitted, because sendRedirect on a committed
                    // response throws IllegalStateException.
                    if (!response.isCommitted()) {
                        response.sendRedirect(appAddr);
                    }
                }
            } else {
                throw new Exception("请检查第三方配置-苏迪cas，app_target_url不能为空");
            }
        } else {
            throw new Exception("业务参数设置-移动端地址，参数不能为空");
        }
    }
    @ApiLog("sudireadMessage")
    @GetMapping("/sudi/readMessage")
    public void readMessage(HttpServletRequest request, HttpServletResponse response, Long mesId,String userName) throws Exception {
        String appUrl = SysCache.getParamByKey("APP_ADDR");
        if (appUrl != null && !appUrl.isEmpty()) {
            // A blank userName is rejected before any decryption or lookup.
            if (StringUtil.isBlank(userName)) {
                throw new Exception("非法登录");
            }
            String deskey= SysCache.getParamByKey("SUDI_APP_DESKEY");
            // userName arrives DES-encrypted with the same SUDI_APP_DESKEY used by appLogin.
            String deUserName = DesUtil.decrypt(userName, deskey);
            // The message is looked up by both id and decrypted user; if no match is found, the
            // browser goes to APP_ADDR without a token.
            MessageSudy entity = messageSudyService.getByMessageSudy(mesId, deUserName);
            if (entity != null) {
                //设置消息已读
                entity.setIsRead("1");
                messageSudyService.updateById(entity);
                //通过loginName 获取令牌
                TokenInfo token = GetSysUserAcessToken.getTokenInfo(deUserName);
                //拼接令牌token
                appUrl = appUrl + "&auth=" + token.getToken();
                log.info("跳转地址----------------" + appUrl.replace("&auth=" + token.getToken(), "&auth=***"));
                response.sendRedirect(appUrl);
            } else {
                //未登陆或自动退出要去APP重新登陆
                log.info("请求错误 请先登录移动端");
                response.sendRedirect(appUrl);
            }
      }else {
          throw new Exception("业务参数设置-移动端地址，参数不能为空");
       }
   }
}
