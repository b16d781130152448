/*
 * Runs a two-step single sign-on through Redis. ssoLogin checks an uppercase MD5 signature built
 * from the request parameters and a configured key. On success it stores the account under a
 * 60-second "security…" key and redirects to the target URL with the user's token and that key.
 * redirectUrl then takes the security key once, deletes it, and issues a fresh 60-second "sso…"
 * key in its place. It then redirects to the configured admin login page carrying the new key. Any
 * failed check sends the browser to the domain page or the plain login page.
 */
package com.drarara.integrating.sso.zhengfangcas.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.sso.zhengfangcas.utils.CasUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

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

/**
 * @Description: 正方SSO
 **/
@Controller
@RequestMapping("/v1/openApi/sso")
public class ZhengFangController {

    private final static Logger log = LoggerFactory.getLogger(ZhengFangController.class);

    /**
     * Holds the short-lived keys that link the two requests; both endpoints read and write them.
     */
    @Autowired
    private BladeRedis redisCache;

    @ApiLog("sso单点登陆")
    @GetMapping("/zhengfang/login")
    public void ssoLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A null configuration means the "zheng_fang_cas" integration is not set up, and the
        // request fails with an exception instead of a redirect.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("zheng_fang_cas");
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--正方cas 是否开启");
        }
        String verify = request.getParameter("verify");
        String userAccount = request.getParameter("userName");
        String strSysDatetime = request.getParameter("strSysDatetime");
        String jsName = request.getParameter("jsName");
        String key = jsonObjectByCode.getStr("key");
        String targetUrl = CasUtil.getTargetUrl(request);
        log.info("verify======="+verify);
        log.info("userName======="+userAccount);
        log.info("strSysDatetime======="+strSysDatetime);
        log.info("jsName======="+jsName);
        log.info("targetUrl======="+targetUrl);
        // The signature input is the account, the shared key, the timestamp and the role name, in
        // that order with no separators. A missing parameter is concatenated as the text "null".
        String str = userAccount + key + strSysDatetime + jsName;
        // The hex digest is uppercased, so only an uppercase verify value can match. A null verify
        // never matches.
        String md5Str = SecureUtil.md5(str).toUpperCase();
        if (md5Str.equals(verify)) {
            // The "security" prefix is what redirectUrl checks. The UUID with its dashes removed
            // plus a random number keeps keys from colliding.
            String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
            redisCache.setEx(security,userAccount,60L);
            String url = "";
            TokenInfo token = GetSysUserAcessToken.getTokenInfo(userAccount);
            if (StrUtil.isNotBlank(token.getToken())){
                // When targetUrl already has a query, the token is appended with no parameter
                // name, so such a URL must already end in one. Otherwise "t" and "token" start a
                // new query.
                if (targetUrl.contains("?")){
                    url = targetUrl + token.getToken()+"&t="+ DateUtil.currentSeconds() ;
                }else{
                    url = targetUrl + "?t="+ DateUtil.currentSeconds() +"&token=" + token.getToken();
                }
                log.info("转发的Url======="+targetUrl);
                // Both branches leave a query in the URL, so the security key is always added with
                // "&".
                url+="&security="+security;
                response.sendRedirect(url);
            }else{
                log.error("该用户{}在本系统中不存在",userAccount);
                // A blank token means the account has no local user, and the browser is sent back
                // to the domain page.
                String domainUrl = CasUtil.getDomain(request);
                response.sendRedirect(domainUrl);
            }

        } else {
            log.error("单点登陆失败，错误信息={}","验证码校验失败");
            String domainUrl = CasUtil.getDomain(request);
            response.sendRedirect(domainUrl);
        }

    }

    @ApiLog("联弈cas，准备跳转vue登陆页面")
    @GetMapping("/zhengfang/redirectUrl")
    public String redirectUrl(String security){
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("zheng_fang_cas", "saber_cas_login_url");
        // Blank, unprefixed or expired keys all go to the plain login page. The 60-second TTL set
        // in ssoLogin limits how long a link works.
        if (StrUtil.hasBlank(security) || !security.startsWith("security") || !redisCache.exists(security)){
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}",saberCasLoginUrl);
            return "redirect:"+saberCasLoginUrl;
        }else{
            // Concatenating with "" turns the cached value into a String, and a value that
            // disappears between the checks becomes "null".
            String account ="" +  redisCache.get(security);
            // Deleting the security key before issuing the new one means each security link can be
            // used only once.
            redisCache.del(security);
            // 生成一个新的60秒有效key:sso
            String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
            redisCache.setEx(key,account,60L);
            log.info("跳转后端vue 单点登录页面url={}",saberCasLoginUrl + "?key=" + key);
            return "redirect:"+saberCasLoginUrl + "?key=" + key;
        }
    }

}
