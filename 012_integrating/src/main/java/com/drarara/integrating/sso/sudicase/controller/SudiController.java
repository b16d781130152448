/*
 * Handles CAS single sign-on for the web front end and the mobile app, with addresses read from
 * the "sudi_cas" third-party configuration. ssoLogin sends a request without a ticket to the CAS
 * login page. With a ticket, it validates it against serviceValidate, keeps a one-time "security"
 * credential for the account in Redis for 60 seconds, and redirects to the target URL with a
 * timestamp, an access token and that credential. redirectUrl must receive that credential before
 * it expires; it uses it up and issues a second 60-second "sso" key for the front-end login page.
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
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * cas单点登录
 */

@Controller
@RequestMapping(value = "/v1/openApi/sso")
public class SudiController {
    private static final Logger log = LoggerFactory.getLogger(SudiController.class);
    /**
     * Shared by ssoLogin and redirectUrl: each one-time credential is a Redis key whose value is
     * the account name.
     */
    @Autowired
    private BladeRedis redisCache;

    @Autowired
    private ISudiFileService sudiFileService;

    @ApiLog(value = "sso单点登陆")
    @GetMapping(value = "/sudi/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response, ModelMap attribute) throws Exception {
        // A null result means the sudi_cas entry is missing or disabled, so the method fails
        // before any redirect is sent.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("sudi_cas");

        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--cas 是否开启");
        }
        //服务地址
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_url");
        //检验票据地址
        String casValidateUrl = casUrl + "/serviceValidate";
        //跳转登录地址，跳转
        String casLoginUrl = casUrl + "/login";
        //跳转登出地址
        String casLogoutUrl = casUrl + "/logout";

        // Any exception in the block below is logged and rethrown, so the caller gets an error
        // instead of a redirect.
        try {
            //判断是否有票据
            if (CasUtils.hasTicket(request)) {
                //重定向地址
                String targetUrl = CasUtils.getTargetUrl(request);
                log.info("targetUrl=========" + targetUrl);

                // Validates the request's ticket against the serviceValidate address.
                LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);

                log.info("loginUser==========" + loginUser.toString());

                HttpSession session = request.getSession();

                String loginName = (String) session.getAttribute("cas.client.user");

                log.info("loginName==========" + loginName);

                // The assertion must already be in the session; if it is absent, toString throws,
                // and the catch below logs and rethrows.
                Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
                log.info("assertion==========" + assertion.toString());
                //用户登录 判断
                if (loginUser.isLogin()) {
                    CasUtils.login(loginUser, session);
                    //进行单点登录
                    //生成单点登陆凭据 然后重定向跳转
                    String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                    // Expires after 60 seconds, so redirectUrl must be reached within that window.
                    redisCache.setEx(security, loginUser.getAccount(),60l);
                    //判断是否有参数
                    String url = "";
                    String token = "";
                    TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());

                    token = tokenInfo.getToken();
                    if (targetUrl.contains("?")) {
                        url = targetUrl + "&t=" + DateUtil.currentSeconds() + "&token=" + token;
                    } else {
                        url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token;
                    }
                    log.info("转发的Url=======" + targetUrl);
                    // Always joined with "&", because the branch above has already opened the
                    // query string.
                    url = url + "&security=" + security;
                    response.sendRedirect(url);
                } else {
                    log.info("用户未登录，或者票据无效，登出");
                    //登出
                    String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
                    response.sendRedirect(logoutUrl);
                }
            } else {
                //重定向到登陆页
                log.info("请求地址未携带票据 ");
                //转发路径，包括私有参数
                String loginUrl = CasUtils.getLoginUrl(request, casLoginUrl);
                response.sendRedirect(loginUrl);
            }
        } catch (Exception fe) {
            fe.printStackTrace();
            log.error("单点登陆失败，错误信息={}", fe.toString());
            throw fe;
        }
    }

    @ApiLog(value = "cas，准备跳转vue登陆页面")
    @GetMapping(value = "/sudi/redirectUrl")
    public String redirectUrl(String security) {

        /**
         * 跳转前端vue 的 单点登录页面
         */
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "saber_cas_login_url");


        // 判断security凭据
        if (StrUtil.hasBlank(security) || !security.startsWith("security") || !redisCache.exists(security)) {
            // Reached when the credential is blank, lacks the "security" prefix, or is no longer
            // in Redis because it expired or was used. The login page then opens without a key.
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
            return "redirect:" + saberCasLoginUrl;
        }

        // 获取用户名并移除缓存
        String account = redisCache.get(security) + "";
        // Deleting the key makes the credential single-use; a second call with it takes the branch
        // above.
        redisCache.del(security);

        // 重新生成一次一次性凭证
        String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        // Stores the second one-time key, again for 60 seconds and holding the account, for the
        // front-end login page to read.
        redisCache.setEx(key, account,60l);


        log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
        // The "redirect:" prefix makes Spring MVC send an HTTP redirect instead of resolving a
        // view name.
        return "redirect:" + saberCasLoginUrl + "?key=" + key;
    }

    @GetMapping(value = "/sudi/logout")
    @ApiLog(value = "cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_url");
        // Builds the logout address from the request and the configured CAS base address.
        response.sendRedirect(CasUtil.getLogoutUrl(request, casUrl));
    }


    @ApiLog(value = "sso单点登陆")
    @GetMapping(value = "/sudi/appLogin")
    public void appLogin(HttpServletRequest request, HttpServletResponse response, String secureKey, String openId) throws Exception {

        log.info("secureKey=========" + secureKey);
        log.info("openId=========" + openId);

        // Same configuration check as ssoLogin, so the mobile flow also stops when sudi_cas is not
        // set up.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("sudi_cas");

        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--cas 是否开启");
        }

        //服务ID
        String serviceType = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "service_type");
        //跳转登录地址，跳转
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_app_url");
        //易班移动端前端地址
        String app_addr = SysCache.getParamByKey("APP_ADDR");

        // The mobile front-end address comes from system parameter APP_ADDR and is required.
        if (app_addr == null || app_addr.isEmpty()) {
            throw new Exception("业务参数设置-移动端地址，参数不能为空");
        }

        //截取地址
        if (app_addr.contains("#")) {
            app_addr = app_addr.substring(0, app_addr.indexOf("#"));
        }

        String appUrl = app_addr + "/#/pages/general/home/home?";

        // The service parameter is added only when configured, so appUrl ends with either "?" or
        // "&".
        if (StrUtil.isNotBlank(serviceType)) {
            appUrl = appUrl + "service=" + serviceType + "&";
        }

        try {
            //判断是否有票据
            if (StringUtil.isNotBlank(secureKey)) {
                // secureKey is decrypted with the DES key held in system parameter
                // SUDI_APP_DESKEY.
                String deskey = SysCache.getParamByKey("SUDI_APP_DESKEY");
                //对数据进行解密
                DesUtil.decrypt(secureKey, deskey);
            } else {
                //重定向到登陆页
                log.info("请求地址未携带票据 ");
                //转发路径，包括私有参数
                String loginUrl = casUrl;
                // Without secureKey, the client is sent straight to the mobile home page.
                response.sendRedirect(appUrl);
            }
        } catch (Exception fe) {
            fe.printStackTrace();
            log.error("单点登陆失败，错误信息={}", fe.toString());
            throw fe;
        }
    }

    @ApiLog(value = "sso单点登陆")
    @GetMapping(value = "/sudi/test")
    public void test(){
        // Calls the service's JS-SDK signature request; this endpoint writes no response body.
        sudiFileService.queryWxJsapiSignature();
    }
}
