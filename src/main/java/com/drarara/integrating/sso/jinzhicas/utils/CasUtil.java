/*
 * Builds the CAS login, validation and logout URLs and validates a ticket to get the user account.
 * The service URL points at this system's login path and carries type and a Base64-wrapped
 * targetUrl. When CAS sends the browser back, getTargetUrl unwraps the original target. Validation
 * rebuilds the service URL from the current request, so the callback must still carry the same
 * type and targetUrl for the service to match. The domain and the validation path come from the
 * jasigCas configuration.
 */
package com.drarara.integrating.sso.jinzhicas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.Base64Util;
import org.springblade.core.tool.utils.UrlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 联弈cas 统一认证封装
 */
public class CasUtil {
    private static final Logger log = LoggerFactory.getLogger(CasUtil.class);

    public static final String BASE_URL = "/v1/openApi/sso";
    public static final String DEF_TARGET_URI = "/v1/openApi/sso/jinzhicas/redirectUrl";
    public static final String CAS_LOGIN = "/v1/openApi/sso/jinzhicas/login";
    public static final String CAS_LOGOUT = "/v1/openApi/sso/jinzhicas/logout";

    /**
     * Marks a targetUrl whose remainder is Base64 text rather than a plain URL.
     */
    public static final String BASE64_PREFIX = "base64";


    /**
     * 判断票据是否为空
     */
    public static boolean isBlankTicket(HttpServletRequest request) {
        // A missing, empty or whitespace-only ticket counts as blank.
        String ticket = getTicket(request);
        return StrUtil.isBlank(ticket);
    }

    /**
     * 获取cas的ticket
     */
    public static String getTicket(HttpServletRequest request) {
        return request.getParameter("ticket");
    }

    /**
     * 获取应用系统自己的 域名
     */
    public static String getDomain(HttpServletRequest request) {
        String serverName = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "server_name");
        String scheme = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "scheme");
        String contextPath = request.getContextPath();
        if (StrUtil.isBlank(scheme)) {
            scheme = "https";
        }
        if (StrUtil.isBlank(serverName)) {
            serverName = request.getServerName();
        }
        return scheme + "://" + serverName + contextPath;
    }


    /**
     * 获取应用系统登录后想要跳转到的页面
     */
    public static String getTargetUrl(HttpServletRequest request) {
        String targetUrl = request.getParameter("targetUrl");
        String domain = getDomain(request);
        if (StrUtil.isBlank(targetUrl)) {
            targetUrl = domain + DEF_TARGET_URI;
        } else if (StrUtil.startWith(targetUrl, BASE64_PREFIX)) {
            //有的跳转路径的特殊符号  ? = 等，会导致跳转不过来，使用base64隐藏跳转地址
            targetUrl = StrUtil.subSuf(targetUrl, BASE64_PREFIX.length());
            // A value starting with "base64" loses the prefix and is decoded, so the Base64 of
            // "/a?b=1" comes back as "/a?b=1". A value without the prefix is returned unchanged
            // and unencoded.
            targetUrl = Base64Util.decode(targetUrl);
        }
        return targetUrl;
    }

    /**
     * 获取cas认证重新登录的页面，
     * 可以手动的登录
     */
    public static String getCasLoginUrl(HttpServletRequest request, String casUrl) {
        // casUrl should have no trailing slash, because "/login" is appended to it directly.
        String casUrlLogin = casUrl + "/login";
        String serviceUrl = getServiceUrl(request);
        return casUrlLogin + "?service=" + serviceUrl;
    }


    /**
     * 获取登录接口
     */
    public static String getServiceUrl(HttpServletRequest request) {
        String domain = getDomain(request);
        String targetUrl = getTargetUrl(request);
        String type = request.getParameter("type");
        // The target is Base64-encoded, then URL-encoded, then given the prefix, so the callback
        // takes it back through the prefix branch of getTargetUrl. A missing type parameter
        // becomes the text "null".
        String serverLoginUrl = domain + CAS_LOGIN + "?type=" + type + "&targetUrl=" + BASE64_PREFIX + UrlUtil.encode(Base64Util.encode(targetUrl), "UTF-8");
        // The whole login URL, query included, is encoded once more so that it travels as a single
        // service value.
        return UrlUtil.encode(serverLoginUrl, "UTF-8");
    }

    /**
     * 获取cas 票据校验地址
     */
    public static String getServiceValidateUrl(HttpServletRequest request, String casUrl) {
        // Validation reuses getServiceUrl, so CAS receives the same encoded service, type and
        // target as at login, provided the request still carries them.
        String serverLoginUrl = getServiceUrl(request);
        // 未配置时默认 /serviceValidate
        String casValid = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "cas_valid");
        if (StrUtil.isBlank(casValid)) {
            casValid = "/serviceValidate";
        }
        String serviceValidateUrl = casUrl + casValid + "?ticket=TICKET&service=" + serverLoginUrl;
        String ticket = getTicket(request);
        // The ticket is URL-encoded before it replaces the TICKET placeholder.
        serviceValidateUrl = serviceValidateUrl.replace("TICKET", UrlUtil.encode(ticket, "UTF-8"));
        return serviceValidateUrl;
    }


    /**
     * 根据cas中央认证服务器返回的用户信息
     */
    public static String getUserAccount(HttpServletRequest request, String casUrl) {
        String serviceValidateUrl = getServiceValidateUrl(request, casUrl);
        log.info("serviceValidateUrl={}", serviceValidateUrl);
        String resultXml = HttpUtil.get(serviceValidateUrl);
        log.info("resultXml={}", resultXml);
        // Characters that are invalid in XML are stripped so the parser does not reject the CAS
        // reply.
        String s = XmlUtil.cleanInvalid(resultXml);
        Document document = XmlUtil.parseXml(s);
        Element rootElement = XmlUtil.getRootElement(document);
        Element element = XmlUtil.getElement(rootElement, "cas:authenticationSuccess");
        // Only a reply with cas:authenticationSuccess yields the cas:user text. Any other reply is
        // logged and gives null.
        if (element != null) {
            return XmlUtil.elementText(element, "cas:user");
        } else {
            log.error("票据验证失败");
            return null;
        }
    }


    /**
     * 登出地址
     */
    public static String getLogoutUrl(HttpServletRequest request, String casUrl) {
        // Logout sends the same service URL, so CAS returns the browser to this system's login
        // path with the current type and target.
        String logoutUrl = casUrl + "/logout?service=";
        String serviceUrl = getServiceUrl(request);
        return logoutUrl + serviceUrl;
    }


}
