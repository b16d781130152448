/*
 * Spring MVC endpoints under /v1/openApi/sso/sudi that connect CAS single sign-on and a mobile app
 * to this platform's own access tokens. ssoLogin sends users without a ticket to CAS login. With a
 * valid ticket it issues a platform token and redirects to the saved target URL, adding a one-time
 * "security" key that Redis maps to the account for 60 seconds. redirectUrl later swaps that key
 * for a new 60-second "sso" key and sends the browser to the configured front-end login page.
 * appLogin decodes a Base64 JSON secureKey to get a login name and redirects to the configured app
 * address with a token. CAS endpoints come from the "sudi_cas" third-party configuration, and app
 * settings come from SysCache parameters.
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
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.io.IOException;
import java.util.Base64;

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

@Controller
@RequestMapping("/v1/openApi/sso")
public class SudiController {

    private static final Logger log = LoggerFactory.getLogger(SudiController.class);

    /**
     * Holds the short-lived handoff keys ("security…" and "sso…"), each mapping to an account
     * name.
     */
    @Autowired
    private BladeRedis redisCache;

    @Autowired
    private ISudiFileService sudiFileService;


    @ApiLog(value = "sso单点登陆")
    @GetMapping("/sudi/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response, ModelMap attribute) throws Exception {
            /*1、查看是否携带ticket，也就是service验证完跳转携带的，如果携带调2，否则调3
            2、处理ticket，比如判断是否失效了，失效调3，否则处理完调4
            3、处理未登录，没有ticket，没ticket或者ticket失效调用logout，处理完调5
            4、处理已登录，跳转到指定的页面
                1）系统保存用户登录信息
                2）系统保存token
                3）系统跳转到目标系统缓存的地址
            5、处理未登录，跳转到登录页面*/

        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("sudi_cas");
        // A missing "sudi_cas" block means CAS is not set up, so the request fails before any URL
        // is built.
        if(jsonObjectByCode == null){
            throw new Exception("请检查第三方配置--cas 是否开启");
        }
        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_url");
        // The three CAS endpoints are made by suffixing cas_url: a value X gives
        // X/serviceValidate, X/login and X/logout.
        String casValidateUrl = casUrl + "/serviceValidate";
        String casLoginUrl = casUrl + "/login";
        String casLogoutUrl = casUrl + "/logout";

        try {
            // With a ticket, validate it and either finish login or log out; without one, go to
            // CAS login.
            if (CasUtils.hasTicket(request)) {
                String targetUrl = CasUtils.getTargetUrl(request);  //我们保存的，登陆成功跳转回来的地址，不会携带ticket信息
                log.info("targetUrl=========" + targetUrl);
                // 查看cas登录信息：cas的登陆用户名，等信息
                LoginUser loginUser = CasUtils.getLoginUser(request, casValidateUrl);  //ticket放在参数中

                log.info("loginUser==========" + loginUser.toString());
                //该方法通常用于单点登录，将CAS发放的用户名获得到
                HttpSession session = request.getSession();
                // These session attributes are read only so they can be logged.
                String loginName = (String) session.getAttribute("cas.client.user");
                log.info("loginName==========" + loginName);

                // 从session 中获得assertion
                Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
                log.info("assertion==========" + assertion.toString());

                // The validation result decides the branch: establish the login, or send the
                // browser to CAS logout.
                if (loginUser.isLogin()) {
                    // 已经登录
                    //保存登录用户信息
                    CasUtils.login(loginUser, session);

                    //生成一个标识符，用于后续用户信息取用以及登陆，由于是跳转，所以用redis存一下，值为用户的loginName
                    String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
                    //存入缓存,存一分钟
                    redisCache.setEx(security,loginUser.getAccount(),60L);

                    //如果携带参数需要增加?t=, 否则加入&t=
                    String url = "";
                    //构造tokenInfo
                    String token = "";
                    // The platform access token is issued for the CAS account name.
                    TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(loginUser.getAccount());
                    token = tokenInfo.getToken();

                    // The separator depends on whether the target already has a query. "/home"
                    // becomes "/home?t=<seconds>&token=<token>", and "/home?a=1" becomes
                    // "/home?a=1&t=…&token=…".
                    if (targetUrl.contains("?")) {
                        url = targetUrl + "&t=" + DateUtil.currentSeconds()+"&token="+token;
                    } else {
                        url = targetUrl + "?t=" + DateUtil.currentSeconds()+"&token="+token;
                    }
                    log.info("转发的Url======="+targetUrl);
                    // Always joined with '&', because t already opened or extended the query.
                    url += ("&security=" + security);
                    //重定向
                    response.sendRedirect(url);
                } else {
                    log.info("用户未登录，或者票据无效，登出");
                    //退出登录
                    String logoutUrl = CasUtils.getLogoutUrl(request, casLogoutUrl);
                    //重定向
                    response.sendRedirect(logoutUrl);
                }
            } else {
                log.info("请求地址未携带票据 ");
                //跳转到登录页面，类似cas自己的login登陆
                //拼接login地址，构建出完整的登录地址
                String loginUrl = CasUtils.getLoginUrl(request, casLoginUrl);
                response.sendRedirect(loginUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("单点登陆失败，错误信息={}", e.toString());
            // Rethrown after logging, so the framework's error handling still runs.
            throw e;
        }
    }

    /**
     * 用于跳转到vue页面的url
     */
    @ApiLog(value = "cas，准备跳转vue登陆页面")
    @GetMapping("/sudi/redirectUrl")
    public String redirectUrl(String security) {

        //主要做下校验，把信息转到前端vue的saber_cas_login_url地址
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "saber_cas_login_url");

        //判断单点登录标识是否正常，此处的标识和 cas 登陆成功之后生成了一个传给后台的标识是一致的
        //拿着cas返回的标识在缓存中判断用户信息是否存在 ,这个key就是产生这个标识的key，取这个key再获取用户信息
        if (!StrUtil.hasBlank(security) && security.startsWith("security") && redisCache.exists(security)) {
            // Converts the cached account to a String before the key is deleted.
            String account = redisCache.get(security) + "";
            // Deleting the key makes it single-use, so replaying the same URL takes the else
            // branch.
            redisCache.del(security);

            //说明用户存在
            //生成一个sso标识，用于后续用户信息取用以及登陆
            String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
            //存入缓存,存一分钟
            redisCache.setEx(key,account,60L);

            log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
            return "redirect:" + saberCasLoginUrl + "?key=" + key;
        } else {
            // Without a valid key the user still lands on the login page, just with no key
            // attached.
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
            //跳转后后端登录页面（万一cas单点登陆失败了后端登陆下咯
            return "redirect:" + saberCasLoginUrl;
        }
    }

    @GetMapping("/sudi/logout")
    @ApiLog(value = "cas单点登出")
    public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String casUrl = ConfigNewUtils.getValueByCodeAndKey("sudi_cas", "cas_url");
        // Logout uses the CasUtil helper with cas_url + "/logout", not the CasUtils used in
        // ssoLogin.
        response.sendRedirect(CasUtil.getLogoutUrl(request,casUrl + "/logout"));
    }



    @ApiLog(value = "sso单点登陆")
    @GetMapping("/sudi/appLogin")
    public void appLogin(HttpServletRequest request, HttpServletResponse response,String secureKey,String openId) throws Exception {
        log.info("secureKey=========" + secureKey);
        log.info("openId=========" + openId);
        /**
         * 1.资源映射给app跳转地址
         * 2.没有secureKey跳转到app首页
         */
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("sudi_cas");
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--cas 是否开启");
        }

        // APP_ADDR is required, and its absence fails the request before any redirect.
        String appUrl = SysCache.getParamByKey("APP_ADDR");
        if(appUrl != null && !appUrl.isEmpty()){

        }else{
            throw new Exception("业务参数设置-移动端地址，参数不能为空");
        }

        try {
            if (StringUtil.isNotBlank(secureKey)) {
                //解码secureKey获取登录名
                String deskey = SysCache.getParamByKey("SUDI_APP_DESKEY");
                String str = secureKey;
                // secureKey is standard (not URL-safe) Base64 of a JSON object, decoded with the
                // platform default charset. For example {"loginName":"u1"} gives userName "u1".
                Base64.Decoder decoder = Base64.getDecoder();
                String decoded = new String(decoder.decode(str));
                log.info("decoded = " + decoded);
                // fastjson转json对象
                com.alibaba.fastjson.JSONObject retObject = com.alibaba.fastjson.JSONObject.parseObject(decoded);
                String userName = String.valueOf(retObject.get("loginName"));
                log.info("userName = " + userName);

                //构造tokenInfo
                String token = "";
                // The token is issued for the decoded login name, with no further check in this
                // method.
                TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(userName);
                token = tokenInfo.getToken();

                //返回移动端url
                appUrl += "&auth=" +  token;
                // The token is masked as *** before the URL is logged.
                log.info("跳转地址----------------"+appUrl.replace("&auth=" + token, "&auth=***"));
                response.sendRedirect(appUrl);
            } else {
                log.info("请求地址未携带票据 ");
                // Without a secureKey the app address is opened with no auth parameter.
                response.sendRedirect(appUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("单点登陆失败，错误信息={}", e.toString());
            throw e;
        }
    }

    @ApiLog(value = "sso单点登陆")
    @GetMapping("/sudi/test")
    public void test(){
        // Only triggers the service call; nothing is returned to the client.
        sudiFileService.queryWxJsapiSignature();
    }
}
