/*
 * Builds the CAS login, validation and logout URLs for this system and validates a ticket by
 * fetching the CAS reply. Every URL builder starts from getDomain. The service sent to CAS is
 * always this system's login path under BASE_URL, and the validation call rebuilds that same path.
 * After validation, login records the user in the HTTP session.
 */
package com.drarara.integrating.sso.huatengcas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.drarara.integrating.sso.shuweicas.utils.CommonUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.tool.utils.UrlUtil;

public class CasUtil {
	private static final Logger log = LoggerFactory.getLogger(CasUtil.class);
	/**
	 * 链接基本路径
	 */
	public final static String BASE_URL = "/v1/openApi/sso";
	
	/**
	 * 链接重定向范例路径
	 */
	public final static String DEF_TARGET_URI = "/huatengcas/redirectUrl";
	
	/**
	 * CAS_LOGIN 链接地址
	 */
	public final static String CAS_LOGIN = "/huatengcas/login";
	
	/**
	 * CAS_LOGOUT链接地址
	 */
	public final static String CAS_LOGOUT = "/huatengcas/logout";
	
	/**
	 * 检测链接中是否存在票据
	 * 
	 * @param request
	 * @return
	 */
	public static boolean hasTicket(HttpServletRequest request) {
        Object ticket = request.getParameter("ticket");
        // An absent ticket parameter and an empty one both count as no ticket.
        if(ticket==null || CommonUtils.StringUtils.isEmpty(String.valueOf(ticket))) return false;
        return true;
    }
	
	/**
	 * 获取 http(s)://serverName/contextPath
	 * @param request
	 * @return
	 */
	public static String getDomain(HttpServletRequest request) {
		String serverName = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas", "server_name");
		String scheme = ConfigNewUtils.getValueByCodeAndKey("hua_teng_cas", "scheme");
		int port = request.getServerPort();
		String contextPath = request.getContextPath();
		// Blank settings under hua_teng_cas fall back to https and to the host the request arrived
		// on.
		if(StrUtil.isBlank(scheme))
			scheme = "https";
		if(StrUtil.isBlank(serverName))
			serverName = request.getServerName();
		
        return scheme + "://" + serverName + contextPath;
	}
	
	/**
	 * 获取目标页面绝对路径, 优先从request中获取targetUrl参数, 如获取不到使用 DEF_TARGET_URI
	 * 
	 * @param request
	 * @return
	 */
	public static String getTargetUrl(HttpServletRequest request) {
		String targetUrl = request.getParameter("targetUrl");
		String domain = getDomain(request);
		if (StrUtil.isBlank(targetUrl)) {
			// Without a targetUrl, the default is the domain plus
			// /v1/openApi/sso/huatengcas/redirectUrl. Otherwise the supplied value is encoded as
			// given.
			return URLUtil.encode(domain + BASE_URL + DEF_TARGET_URI);
		} else {
			return URLUtil.encode(targetUrl);
		}
	}
	
	/**
	 * 根据CAS服务地址获取CAS登录地址
	 * @param casUrl
	 * @return
	 */
	public static String getCasLoginUrl(HttpServletRequest request,String casUrl,String client_id) {
		// The client_id is appended raw, while the service URL arrives already encoded from
		// getServiceUrl.
		String casUrlLogin = casUrl + "/login?client_id=" + client_id + "&service=";
		String serviceUrl = getServiceUrl(request);
		return casUrlLogin + serviceUrl;
	}
	
	/**
	 * 获取CAS认证成功后的重定向\回跳地址
	 * @return
	 */
	public static String getServiceUrl(HttpServletRequest request) {
		String domain = getDomain(request);
		String serverLoginUrl = domain + BASE_URL + CAS_LOGIN;
		// The login path is encoded as a single query value, because getCasLoginUrl and
		// getLogoutUrl append it right after "service=".
		return UrlUtil.encode(serverLoginUrl, StandardCharsets.UTF_8);
	}
	
	/**
	 * 调用Java_Url：encode（）对地址进行编码获取Cas回跳地址
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getURLEncodeServiceUrl(HttpServletRequest request) throws UnsupportedEncodingException {
		String serviceUrlRoot = getDomain(request) + BASE_URL + CAS_LOGIN;
		// Validation encodes the same login path with URLEncoder, which turns spaces into '+', so
		// the service matches the one sent at login.
		return URLEncoder.encode(serviceUrlRoot,"UTF-8");
	}
	
	/**
	 * 获取Service验证地址
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getServiceValidateUrl(HttpServletRequest request,String casValidateUrl) throws UnsupportedEncodingException {
		String encodeServiceUrl = getURLEncodeServiceUrl(request);
        Object ticket = request.getParameter("ticket");
        // The ticket is read again from the request and encoded. A missing ticket becomes the text
        // "null" through String.valueOf.
        return casValidateUrl + "?" + "ticket" + "=" + URLEncoder.encode(String.valueOf(ticket), "UTF-8") + "&" + "service" + "=" + encodeServiceUrl;
	}
	
	/**
	 * Validates the current request's ticket against casValidateUrl. This method does not check
	 * for a ticket itself, so hasTicket is the check to make before calling it.
	 */
	public static LoginUser getLoginUser(HttpServletRequest request,String casValidateUrl) throws IOException {
		String serviceValidateUrl = getServiceValidateUrl(request, casValidateUrl);
		log.info("serviceValidateUrl = "+serviceValidateUrl);
        String casUserInfoXml = CommonUtils.HttpRequestUtils.doGet(serviceValidateUrl);
        log.info("casUserInfoXml = "+casUserInfoXml);
        return new LoginUser(casUserInfoXml);
	}
	
	/**
	 * 退出登录地址
	 * @return
	 */
	public static String getLogoutUrl(HttpServletRequest request,String casUrl) {
		// Logout gives CAS the same encoded login path as the place to return to.
		String logoutUrl = casUrl + "/logout?service=";
		String serviceUrl = CasUtil.getServiceUrl(request);
		return logoutUrl + serviceUrl;
	}
	
	public static void login(LoginUser loginUser,HttpSession session) {
		// Two fixed attribute names hold the login flag and the user object, and later requests in
		// the same session see both.
		session.setAttribute("isSupwisdomCasLogin", true);
		session.setAttribute("supwisdomCasLoginUser", loginUser);
	}
}
