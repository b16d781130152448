/*
 * Builds the redirect and validation URLs for a ticket-based single sign-on exchange, and stores a
 * validated user in the HTTP session. getDomain supplies the site root that the other builders
 * prefix to BASE_URL paths. getCasLoginUrl and getLogoutUrl wrap the service URL for the sign-on
 * server. getLoginUser turns the request's ticket into a validate URL, fetches it and wraps the
 * reply in a LoginUser. Settings come from the "hua_teng_cas" configuration on every call.
 */
package com.drarara.integrating.sso.huatengcas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.drarara.integrating.sso.shuweicas.utils.CommonUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.UrlUtil;

public class CasUtil {
    private static final Logger log = LoggerFactory.getLogger(CasUtil.class);

    // 基础url
    public static final String BASE_URL = "/v1/openApi/sso";

    // 默认目标url
    public static final String DEF_TARGET_URI = "/huatengcas/redirectUrl";

    // 认证接口
    public static final String CAS_LOGIN = "/huatengcas/login";

    // 登出接口
    public static final String CAS_LOGOUT = "/huatengcas/logout";



    /**
     * True only when a "ticket" parameter is present and passes CommonUtils.StringUtils.isEmpty;
     * login uses this to choose between validating and redirecting to the sign-on page.
     */
    public static boolean hasTicket(HttpServletRequest request) {
        Object ticket = request.getParameter("ticket");
        return ticket != null && !CommonUtils.StringUtils.isEmpty(String.valueOf(ticket)) ;
    }

    public static String getDomain(HttpServletRequest request) {
        String serverName = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas","server_name");
        String scheme = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas","scheme"); //"https"
        int localPort = request.getServerPort();
        String contextPath = request.getContextPath();
        if(StrUtil.isBlank(scheme)){
            scheme = "https";
        }

        if(StrUtil.isBlank(serverName)){
            serverName = request.getServerName();
        }

        return scheme + "://" + serverName  +  contextPath;
    }

    public static String getTargetUrl(HttpServletRequest request){
        // 获取参数中的targetUrl 参数值
        String targetUrl = request.getParameter("targetUrl");

        String domain = getDomain(request);

        // 如果目标url为空或不属于本站点，默认跳转到redirectUrl接口
        if(StrUtil.isBlank(targetUrl) || !isLocalTarget(URLUtil.encode(targetUrl), domain, request)){
            return URLUtil.encode(domain + CasUtil.BASE_URL + DEF_TARGET_URI);
        }

        return URLUtil.encode(targetUrl);
    }

    private static boolean isLocalTarget(String targetUrl, String domain, HttpServletRequest request) {
        try {
            URI target = new URI(targetUrl);
            if (target.getScheme() == null && target.getRawAuthority() == null) {
                String path = target.getRawPath();
                return path != null && path.startsWith("/");
            }
            String scheme = target.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            String host = target.getHost();
            if (host == null) {
                return false;
            }
            String domainHost = new URI(domain).getHost();
            return host.equalsIgnoreCase(domainHost) || host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static String getCasLoginUrl(HttpServletRequest request, String casUrl,String client_id){
        // The service URL is appended after "service=" as returned, because getServiceUrl has
        // already encoded its parts.
        String casUrlLogin = casUrl + "/login?client_id="+client_id+"&service=";
        // 获取登陆的serviceUrl
        String serviceUrl = getServiceUrl(request);
        // 拼接请求cas认证的url，进行认证用户
        return casUrlLogin + serviceUrl;
    }

    public static String getServiceUrl(HttpServletRequest request){
        // 获取项目域名，示例：http://localhost:8080
        String domain = getDomain(request);
        // 获取应用系统的实际认证接口
        String targetUrl = getTargetUrl(request);
        // 拼接应用系统的实际认证接口，接收cas的认证信息
        String serverLoginUrl = domain + CasUtil.BASE_URL + CAS_LOGIN;


        // The login endpoint and the target are encoded separately, and the "&targetUrl=" joiner
        // stays literal. The target from getTargetUrl is already encoded once, so here it is
        // encoded a second time.
        return UrlUtil.encodeURL (serverLoginUrl, StandardCharsets.UTF_8) + "&targetUrl="+
                UrlUtil.encodeURL(targetUrl, StandardCharsets.UTF_8);
    }

    /**
     * The returned value is only the login endpoint (domain + BASE_URL + CAS_LOGIN), URL-encoded
     * as UTF-8, and it serves as the service value for ticket validation.
     */
    public static String getURLEncodeServiceUrl(HttpServletRequest request) throws UnsupportedEncodingException {
        // 获取应用系统的实际认证接口
        String targetUrl = getTargetUrl(request);

        // 对应用系统的实际认证接口进行base64编码
        targetUrl = CommonUtils.Base64Utils.encodeBase64Str(targetUrl);

        // 拼接应用系统的实际认证接口，接收cas的认证信息，与登录时的service保持一致
        String serviceUrlRoot = CasUtil.getDomain(request) + CasUtil.BASE_URL + CAS_LOGIN;
        String serviceUrl = serviceUrlRoot;

        // 对serviceUrl进行编码，符合格式
        return URLEncoder.encode(serviceUrl, "UTF-8");
    }

    public static String getServiceValidateUrl(HttpServletRequest request,String casValidateUrl) throws UnsupportedEncodingException{
        String encodeServiceUrl = getURLEncodeServiceUrl(request);

        // 获取应用系统的验证票据
        Object ticket = request.getParameter("ticket");
        // 拼接认证结果接口
        return casValidateUrl + "?"
                + "ticket" + "=" + URLEncoder.encode(String.valueOf(ticket), "UTF-8")
                + "&"+"service"+"=" + encodeServiceUrl;
    }

    public static LoginUser getLoginUser(HttpServletRequest request, String casValidateUrl) throws IOException {
        String serviceValidateUrl = getServiceValidateUrl(request, casValidateUrl);
        log.info("serviceValidateUrl = "+serviceValidateUrl);
        // The raw reply body goes to the LoginUser constructor, and the controller then checks
        // isLogin on the result.
        String casUserInfoXml = CommonUtils.HttpRequestUtils.doGet(serviceValidateUrl);
        log.info("casUserInfoXml = "+casUserInfoXml);
        return new LoginUser(casUserInfoXml);
    }

    public static String getLogoutUrl(HttpServletRequest request, String casUrl){
        String logoutUrl = casUrl + "/logout?service=";
        String serviceUrl = getServiceUrl(request);
        return logoutUrl + serviceUrl;
    }


    /**
     * login calls this only after isLogin is true, setting a flag and the user under the two
     * attribute names shown.
     */
    public static void login(LoginUser loginUser, HttpSession session){
        // 将用户信息放入session中
        session.setAttribute("isSupwisdomCasLogin", true);
        session.setAttribute("supwisdomCasLoginUser", loginUser);
    }
}
