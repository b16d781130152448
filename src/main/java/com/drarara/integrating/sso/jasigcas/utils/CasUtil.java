/*
 * Builds the URLs for a CAS single sign-on round trip and validates its tickets. getDomain
 * supplies the base address from the "jasigCas" config, falling back to request values.
 * getTargetUrl limits the post-login redirect to local URLs. getServiceUrl joins the login
 * callback with that target, and both the login and logout URLs append it. getUserAccount calls
 * the validation URL and reads cas:user from the XML reply. Config and request are read afresh on
 * every call and no state is kept between calls.
 */
package com.drarara.integrating.sso.jasigcas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.UrlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CasUtil {
    private static final Logger log = LoggerFactory.getLogger(CasUtil.class);
    /**
     * 统一的请求入口
     */
    public static final String BASE_URL = "/v1/openApi/sso";

    public static final String DEF_TARGET_URI = BASE_URL + "/jasigcas/redirectUrl";

    public static final String CAS_LOGIN = BASE_URL + "/jasigcas/login";

    public static final String CAS_LOGOUT = BASE_URL + "/jasigcas/logout";

    /**
     * 判断是否携带登录回调票据
     *
     * @return boolean
     */
    public static boolean isBlankTicket(HttpServletRequest request) {
        // True when the ticket parameter is absent, empty or whitespace only.
        String ticket = getTicket(request);
        return StrUtil.isBlank(ticket);
    }


    public static String getTicket(HttpServletRequest request) {
        // 获取回调票据
        return request.getParameter("ticket");
    }


    public static String getDomain(HttpServletRequest request) {
        // 获取当前服务主机地址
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

    public static String getTargetUrl(HttpServletRequest request) {
        // 若无在回调地址无目标地址
        String targetUrl = request.getParameter("targetUrl");
        String domain = getDomain(request);
        // A missing or non-local target is replaced by the default redirect URI under this domain;
        // either way the value is URL-encoded here, and getServiceUrl encodes it once more.
        if (StrUtil.isBlank(targetUrl) || !isLocalUrl(targetUrl, domain)) {
            return URLUtil.encode(domain + DEF_TARGET_URI);
        }
        return URLUtil.encode(targetUrl);
    }

    /**
     * The url must be non-null; getTargetUrl only calls this after a blank check.
     */
    public static boolean isLocalUrl(String url, String domain) {

        if (url.contains("\\")) {
            return false;
        }
        // A path starting with one slash stays on this host, but a leading // is protocol-relative
        // and can name another host, so it is refused.
        if (url.startsWith("/")) {
            return !url.startsWith("//");
        }
        try {
            URL target = new URL(url);
            String protocol = target.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return false;
            }
            String host = new URL(domain).getHost();
            // Only hosts are compared, ignoring case; ports are not, and a domain whose host
            // cannot be read counts as non-local.
            return StrUtil.isNotBlank(host) && host.equalsIgnoreCase(target.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }


    /**
     * 获取CAS 登录地址以及后续 转发地址，例
     * 形如 <p>
     * http://url:port/cas/login?service=http://url:port/login&targetUrl=http://hostname/login?ticket={ticket}
     *
     * @return cas登录的请求地址
     */
    public static String getCasLoginUrl(HttpServletRequest request, String casUrl) {
        String casUrlLogin = casUrl + "/login";
        String serviceUrl = getServiceUrl(request);
        return casUrlLogin + "?service=" + serviceUrl;
    }

    public static String getServiceUrl(HttpServletRequest request) {
        String domain = getDomain(request);
        String targetUrl = getTargetUrl(request);
        String serverLoginUrl = domain + CAS_LOGIN;
        // The & and targetUrl= are left unencoded, so in the login and logout URLs targetUrl
        // becomes its own query parameter beside service rather than part of the service value.
        return UrlUtil.encodeURL(serverLoginUrl, StandardCharsets.UTF_8) + "&" + "targetUrl" + "=" + UrlUtil.encodeURL(targetUrl, StandardCharsets.UTF_8);
    }


    /**
     * cas校验地址
     * 形如 http://url:port/cas/serviceValidate?ticket={ticket}&service={service}
     */
    public static String getServiceValidateUrl(HttpServletRequest request, String casUrl) {
        String domain = CasUtil.getDomain(request);
        String serverLoginUrl = domain + CAS_LOGIN;
        String casValid = ConfigNewUtils.getValueByCodeAndKey("jasigCas", "cas_valid");
        if (StrUtil.isBlank(casValid)) {
            casValid = "/serviceValidate";
        }
        // The service here is the bare login callback without targetUrl and is not encoded; the
        // literal TICKET is replaced on the next line.
        String serviceValidateUrl = casUrl + casValid + "?ticket=TICKET&service=" + serverLoginUrl;
        String ticket = CasUtil.getTicket(request);
        // The TICKET placeholder is replaced with the URL-encoded ticket parameter.
        serviceValidateUrl = serviceValidateUrl.replace("TICKET", UrlUtil.encodeURL(ticket, StandardCharsets.UTF_8));
        return serviceValidateUrl;
    }


    /**
     * 校验后获取登录用户的信息
     */
    public static String getUserAccount(HttpServletRequest request, String casUrl) {
        String serviceValidateUrl = getServiceValidateUrl(request, casUrl);
        String resultXml = HttpUtil.get(serviceValidateUrl);
        log.info("resultXml={}", resultXml);
        // Characters invalid in XML are stripped first so the parse does not fail on them.
        String s = XmlUtil.cleanInvalid(resultXml);
        Document document = XmlUtil.parseXml(s);
        Element rootElement = XmlUtil.getRootElement(document);
        // Success is recognised only by a cas:authenticationSuccess element under the root; any
        // other reply logs an error and yields null.
        Element element = XmlUtil.getElement(rootElement, "cas:authenticationSuccess");
        if (element != null) {
            return XmlUtil.elementText(element, "cas:user");
        } else {
            log.error("票据验证失败");
        }
        return null;
    }


    public static String getLogoutUrl(HttpServletRequest request, String casUrl) {
        // 注销登录地址
        String logoutUrl = casUrl + "/logout?service=";
        // 由于cas需要重定向 故传入的参数必须是经过urlEncode的否则无法正常渲染
        String serviceUrl = getServiceUrl(request);
        // The logout service is the same callback used for login, so after logout CAS returns the
        // user to the login endpoint with the same targetUrl.
        return logoutUrl + serviceUrl;
    }
}
