/*
 * Implements a browser OAuth login against an external provider whose settings are read from the
 * "oauth" config object. login builds the provider's authorize URL and redirects to it. The
 * provider calls back to redirect with a code, and redirect then exchanges the app id and secret
 * for an access token, fetches the user's number, issues a local system token for that number and
 * sends the browser to the target URL. The target URL travels through the provider inside the
 * callback URL's query, and redirect checks it with isTrustedUrl before using it. A separate
 * partner-school entry point reads "ncwl_oauth" config and hands off to IOauthService.
 */
package com.drarara.integrating.oauth;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.integrating.oauth.service.IOauthService;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.HttpUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对接oauth授权登录
 */
@RestController
@RefreshScope
@RequestMapping("/v1/openApi/oauth/")
@Api(value = "Oauth认证授权", tags = "Oauth认证授权")
public class OauthController {

    private static final Logger log = LoggerFactory.getLogger(OauthController.class);
    /**
     * Service used by ncwllogin to finish the partner-school login.
     */
    @Autowired
    private IOauthService oauthService;


    /**
     * 对接oauth授权登录
     */
    @ApiLog(value = "对接oauth授权登录")
    @ApiOperation(value = "对接oauth授权登录", notes = "对接oauth授权登录")
    @RequestMapping("login")
    public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //需要跳转的url地址
        String parameterUrl = request.getParameter("url");
        log.info("parameterUrl={}", parameterUrl);

        //获取对接oauth的内容
        JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("oauth");
        // A missing config object ends the request with a plain text message instead of a
        // redirect.
        if (oauth == null) {
            return "请检查第三方配置oauth是否开启";
        }
        //回调地址。自己服务器的地址
        String returnUrl = oauth.getStr("return_url");
        //第三方oauth的应用标识
        String appId = oauth.getStr("app_id");
        //oauth接口地址，其中的 returnUrl、appId 会被替换
        String getOauthUrl = oauth.getStr("get_oauth_url");
        // StrUtil.hasBlank treats null, empty and whitespace-only values alike, so any of the
        // three stops the login here.
        if (StrUtil.hasBlank(returnUrl, appId, parameterUrl)) {
            log.error("parameterUrl={}, returnUrl={},appId={}", parameterUrl, returnUrl, appId);
            return "请检查第三方配置oauth的参数配置";
        }
        //对跳转url地址进行编码处理
        parameterUrl = URLUtil.encode(URLUtil.normalize(parameterUrl));

        //拼接oauth登录请求时，回调的功能地址
        String domain = returnUrl + "?url=" + parameterUrl;
        //对回调的功能地址进行编码处理
        domain = URLUtil.encode(domain);
        //拼接oauth登录地址
        String oauthUrl = getOauthUrl.replace("returnUrl", domain).replace("appId", appId);
        //跳转认证授权的登录界面
        response.sendRedirect(oauthUrl);
        // The target URL is encoded, appended to return_url as its url parameter, and the whole
        // callback is encoded again so it stays a single value inside the provider URL. The
        // literal words "returnUrl" and "appId" in get_oauth_url are swapped by plain text
        // replacement. Null is returned because sendRedirect has already written the response.
        return null;
    }

    /**
     * 对接oauth授权登录回调
     */
    @ApiLog(value = "对接oauth授权登录回调")
    @ApiOperation(value = "对接oauth授权登录回调", notes = "对接oauth授权登录回调")
    @RequestMapping("redirect")
    public String redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //第三方认证oauth返回的认证授权参数
        String parameterCode = request.getParameter("code");
        //第三方认证oauth返回的跳转的功能地址参数
        String parameterUrl = request.getParameter("url");
        //第三方认证oauth的accessToken参数
        String accessToken = "";
        //第三方认证oauth的登录用户的number号
        String account = "";

        // The code check comes before the config lookup, so a callback without a code never reads
        // config or contacts the provider.
        if (StrUtil.isBlank(parameterCode)) {
            return "接收到的 parameterCode 为空";
        }
        //获取对接oauth的内容
        JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("oauth");
        if (oauth == null) {
            return "请检查第三方配置oauth是否开启";
        }
        //oauth开发的秘钥标识
        String appSecret = oauth.getStr("app_secret");
        //第三方oauth的应用标识
        String appId = oauth.getStr("app_id");
        //获取token接口地址，其中的 appId、appSecret 会被替换
        String getAccessTokenUrl = oauth.getStr("get_access_token_url");
        //获取用户信息接口地址，其中的 parameterCode、accessToken 会被替换
        String getUserInfoUrl = oauth.getStr("get_user_info_url");

        // get_access_token_url and get_user_info_url are templates that are filled by text
        // replacement, so they must be present along with both credentials.
        if (StrUtil.hasBlank(appSecret, appId, getAccessTokenUrl, getUserInfoUrl)) {
            log.error("appSecret={},appId={},getAccessTokenUrl={},getUserInfoUrl={}",
                    appSecret, appId, getAccessTokenUrl, getUserInfoUrl);
            return "请检查第三方配置oauth的参数配置";
        }
        //跳转地址只允许本系统的地址
        if (!isTrustedUrl(parameterUrl, oauth.getStr("return_url"), request)) {
            // The target URL comes back from the provider as a request parameter, so it is checked
            // against the allowed hosts before any token is issued.
            log.error("跳转地址不合法：parameterUrl={}", parameterUrl);
            return "跳转地址不合法";
        }

        //获取access_token的请求url地址
        String accessTokenUrl = getAccessTokenUrl.replace("appId", appId).replace("appSecret", appSecret);

        //根据URL获取access_token信息
        String resultToken = HttpUtil.getData2(accessTokenUrl);
        if (StrUtil.isBlank(resultToken)) {
            log.error("http请求获取的resultToken={}", resultToken);
            return "获取 token 异常";
        } else {
            log.info("【对接oauth/redirect】获取到access_token信息");

            //转换access_token信息
            JSONObject jsonObject = JSONUtil.parseObj(resultToken);
            // A successful reply carries its payload in "d". Otherwise "e" and "m" hold an error
            // code and message, which are only logged.
            JSONObject data = jsonObject.getJSONObject("d");
            if (data != null) {
                // Concatenating with "" turns a missing key into the text "null", which is why the
                // next line rejects "null" as well as blank.
                accessToken = data.get("access_token") + "";
                if (StrUtil.isBlank(accessToken) || StrUtil.equals("null", accessToken)) {
                    return "获取用户 token 异常";
                }
            } else {
                log.error("http请求获取的resultToken为空，错误码为：{}，错误信息为:{}", jsonObject.get("e"), jsonObject.get("m"));
                return "解析token 异常";
            }

        }
        //获取用户信息的请求url地址
        String userInfoUrl = getUserInfoUrl.replace("parameterCode", parameterCode).replace("accessToken", accessToken);
        //根据URL获取用户信息
        String resultUser = HttpUtil.getData2(userInfoUrl);
        if (StrUtil.isBlank(resultUser)) {
            log.error("http请求获取的resultUser={}", resultUser);
            return "获取 用户信息 异常";
        } else {
            log.info("【对接oauth/redirect】打印获取到的用户信息={}", resultUser);
            JSONObject jsonObject = JSONUtil.parseObj(resultUser);
            // The user reply has the same "d", "e" and "m" layout as the token reply, and the
            // login account is the "number" field.
            JSONObject data = jsonObject.getJSONObject("d");
            if (data != null) {
                //获取登录用户的number号
                account = data.get("number") + "";
                // Rejects a missing number for the same reason as the token check, since a missing
                // key becomes the text "null".
                if (StrUtil.isBlank(account) || StrUtil.equals("null", account)) {
                    return "获取account失败";
                }
            } else {
                log.error("http请求获取的用户信息为空，错误码为：{}，错误信息为:{}", jsonObject.get("e"), jsonObject.get("m"));
                return "解析用户信息异常";
            }
        }

        //调用获取系统token登录接口方法
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        // The local system token is issued for the provider's user number, and a blank token stops
        // the flow before any redirect.
        if (StrUtil.isBlank(tokenInfo.getToken())) {
            log.error("获取系统token失败：token={}", tokenInfo.getToken());
            return "获取系统token失败";
        }
        //拼接跳转地址。根据实际情况调整跳转地址
        String url = parameterUrl + "?auth=" + tokenInfo.getToken() + "&appId=" + appId;
        log.info("url={}", parameterUrl);
        //跳转功能主页
        response.sendRedirect(url);
        // Null is returned because the response has already been committed by the redirect to the
        // target URL with auth and appId appended.
        return null;
    }


    /**
     * 对接oauth退出
     */
    @ApiLog(value = "对接oauth退出")
    @ApiOperation(value = "对接oauth退出", notes = "对接oauth退出")
    @RequestMapping("loginOut")
    public void loginOut() {
    }

    /**
     * Decides whether a post-login redirect target is allowed. A relative path such as "/home"
     * passes. An absolute URL passes only with an http or https scheme and a host equal to the
     * request's server name, the host of return_url, or the host of the APP_ADDR system parameter.
     * All host comparisons ignore case.
     */
    private static boolean isTrustedUrl(String url, String returnUrl, HttpServletRequest request) {
        if (StrUtil.isBlank(url)) {
            return false;
        }
        try {
            URI target = new URI(url);
            String host = target.getHost();
            if (host == null) {
                // Without a host, only a plain path is accepted. "javascript:x" fails because it
                // has a scheme, and a value starting with "//" is refused by the last check.
                return target.getScheme() == null && url.startsWith("/") && !url.startsWith("//");
            }
            String scheme = target.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            if (host.equalsIgnoreCase(request.getServerName())) {
                return true;
            }
            if (StrUtil.isNotBlank(returnUrl) && host.equalsIgnoreCase(new URI(returnUrl).getHost())) {
                return true;
            }
            // APP_ADDR is read on each call, so a change to that system parameter applies at once.
            String appAddr = SysCache.getParamByKey("APP_ADDR");
            return StrUtil.isNotBlank(appAddr) && host.equalsIgnoreCase(new URI(appAddr).getHost());
        } catch (URISyntaxException e) {
            // Any target, return_url or APP_ADDR that cannot be parsed as a URI makes the target
            // untrusted.
            return false;
        }
    }


    /**
     * 合作院校认证：对接oauth授权登录
     */
    @ApiLog(value = "合作院校对接oauth授权登录")
    @ApiOperation(value = "合作院校oauth授权", notes = "oauth授权登录")
    @RequestMapping("ngwllogin")
    public R<?> ncwllogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        //入参信息
        String token = request.getParameter("token");
        // The type value is passed on and selects both the redirect config key and the client
        // authorization header.
        String type = request.getParameter("type");// pc, app
        log.info("【合作院校oauth认证】type = {}", type);

        // 1. 参数校验
        if (StrUtil.hasBlank(token, type)) {
            return R.fail("oauth认证入参存在空！");
        }
        // The partner flow uses its own "ncwl_oauth" config, separate from the "oauth" config used
        // by login and redirect.
        JSONObject oauth = ConfigNewUtils.getJsonObjectByCode("ncwl_oauth");
        if (oauth == null) {
            return R.fail("合作院校第三方配置为空！");
        }
        // 2. 获取学号信息并跳转
        return oauthService.ncwlRedirectLogin(oauth, token, type, response);
    }

}
