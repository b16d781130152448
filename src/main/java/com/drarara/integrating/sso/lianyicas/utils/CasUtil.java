/*
 * Builds the CAS login, validation and logout URLs for this system and turns a validated ticket
 * into a user account. getTargetUrl keeps a requested target only when the jasigcas isLocalUrl
 * check accepts it. The service sent at login and logout carries that target, while the validation
 * call rebuilds only the bare login path.
 */
package com.drarara.integrating.sso.lianyicas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.UrlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CasUtil {
    private final static Logger log = LoggerFactory.getLogger(CasUtil.class);

    /** 基本url */
    public static final String BASE_URL = "/v1/openApi/sso";

    /** 默认的本系统登陆页面 */
    public static final String DEF_TARGET_URI = BASE_URL + "/lianyicas/redirectUrl";

    /** 本系统sso登陆 */
    public static final String CAS_LOGIN = BASE_URL + "/lianyicas/login";

    /** 本系统sso退出登陆 */
    public static final String CAS_LOGOUT = BASE_URL + "/lianyicas/logout";

    public static boolean isBlankTicket(HttpServletRequest request) {
        // A missing, empty or whitespace-only ticket counts as blank.
        String ticket = getTicket(request);
        return StrUtil.isBlank(ticket);
    }

    /**
     * 当前请求携带的ticket
     *
     * @param request 请求
     * @return ticket
     */
    public static String getTicket(HttpServletRequest request) {
        return request.getParameter("ticket");
    }

    /**
     * 获取主机头-协议、域名及上下文路径(不含端口)
     */
    public static String getDomain(HttpServletRequest request) {
        String server_name = ConfigNewUtils.getValueByCodeAndKey("lian_yi_cas", "server_name");
        String scheme = ConfigNewUtils.getValueByCodeAndKey("lian_yi_cas", "scheme");
        request.getServerPort();
        String ctx = request.getContextPath();
        if(StrUtil.isBlank(scheme)) scheme = "https";
        if(StrUtil.isBlank(server_name)) server_name = request.getServerName();
        return scheme + "://" + server_name + ctx;
    }


    /**
     * 要进行sso的目标地址uri(单位系统) --
     * get参数:targetUrl
     * @return targetUrl
     */
    public static String getTargetUrl(HttpServletRequest request) {
        String targetUrl = request.getParameter("targetUrl");
        String domain = getDomain(request);
        // A target that fails the local check, such as "//other" or an absolute URL on another
        // host, is replaced by the default redirectUrl on this domain rather than rejected.
        if(StrUtil.isBlank(targetUrl) || !com.drarara.integrating.sso.jasigcas.utils.CasUtil.isLocalUrl(targetUrl, domain)) {
            return URLUtil.encode(domain + DEF_TARGET_URI);
        } else {
            return URLUtil.encode(targetUrl);
        }
    }

    /**
     * 拼接登陆URL
     */
    public static String getCasLoginUrl(HttpServletRequest request, String casUrl) {
        String casUrlLogin = casUrl + "/login";
        String serviceUrl = getServiceUrl(request);
        // The service value is appended exactly as getServiceUrl built it, with no further
        // encoding.
        return casUrlLogin + "?service=" + serviceUrl ;
    }

    public static String getServiceUrl(HttpServletRequest request) {
        String domain = getDomain(request);
        String targetUrl = getTargetUrl(request);
        String serverLoginUrl = domain + CAS_LOGIN;
        // The login path is encoded, the "&targetUrl=" joint is left raw, and the target, already
        // encoded by getTargetUrl, is encoded a second time.
        return UrlUtil.encodeURL(serverLoginUrl, StandardCharsets.UTF_8) + "&targetUrl=" + UrlUtil.encodeURL(targetUrl, StandardCharsets.UTF_8);
    }

    public static String getServiceValidateUrl(HttpServletRequest request, String casUrl) {
        String domain = getDomain(request);
        String serverLoginUrl = domain + CAS_LOGIN;
        // The validation path is fixed at /serviceValidate, and the service here is the unencoded
        // login path without targetUrl.
        String serviceValidateUrl = casUrl + "/serviceValidate?ticket=TICKET&service=" + serverLoginUrl;
        String ticket = getTicket(request);
        // Only the ticket is URL-encoded when it replaces the TICKET placeholder.
        serviceValidateUrl = serviceValidateUrl.replace("TICKET", UrlUtil.encodeURL(ticket, StandardCharsets.UTF_8));
        return serviceValidateUrl;
    }

    public static String getUserAccount(HttpServletRequest request,String casUrl) {
        String serviceValidateUrl = getServiceValidateUrl(request, casUrl);
        String resultXml = HttpUtil.get(serviceValidateUrl);
        log.info("resultXml={}", resultXml);
        // Characters that are invalid in XML are removed so the parser accepts the CAS reply.
        String s = XmlUtil.cleanInvalid(resultXml);
        Document document = XmlUtil.parseXml(s);
        Element rootElement = XmlUtil.getRootElement(document);
        Element element = XmlUtil.getElement(rootElement, "cas:authenticationSuccess");
        // Only a reply holding cas:authenticationSuccess yields the cas:user text. Anything else
        // is logged and returns null.
        if (element != null) {
            return XmlUtil.elementText(element, "cas:user");
        } else {
            log.error("票据验证失败");
            return null;
        }

    }

    /**
     * 拼接登出URL
     */
    public static String getLogoutUrl(HttpServletRequest request,String casUrl) {
        // Logout sends the same service value as login, so CAS returns the browser to this
        // system's login path with the target.
        String  logoutUrl = casUrl + "/logout?service=";
        String serviceUrl = getServiceUrl(request);
        return logoutUrl + serviceUrl;
    }


}
