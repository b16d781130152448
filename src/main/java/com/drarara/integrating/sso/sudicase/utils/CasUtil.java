/*
 * Builds the CAS protocol URLs for the swCas integration and marks the HTTP session. getBasePath
 * derives this system's root from the swCas scheme and server_name settings, or the request, and
 * getTargetUrl produces a decoded, domain-checked redirect target. The service URLs point back to
 * /login or /ssoLoginApp with that target Base64-wrapped. The validate URL rebuilds the same
 * service from the same request, as CAS requires, and getLoginUser fetches the result and parses
 * it into LoginUser. login, logout and isLogin share two session attributes.
 */
package com.drarara.integrating.sso.sudicase.utils;

import cn.hutool.core.util.StrUtil;

import com.drarara.integrating.sso.shuweicas.utils.CommonUtils.Base64Utils;
import com.drarara.integrating.sso.shuweicas.utils.CommonUtils.BooleanUtils;
import com.drarara.integrating.sso.shuweicas.utils.CommonUtils.HttpRequestUtils;
import com.drarara.integrating.sso.shuweicas.utils.CommonUtils.StringUtils;
import com.drarara.integrating.sso.shuweicas.utils.LoginUser;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.UrlFormatUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.system.cache.SysCache;

public class CasUtil {

	private static final Logger log = LoggerFactory.getLogger(CasUtil.class);

	/*
	 * 判断是否已登录
	 */

	public static boolean isLogin(HttpSession session) {
		// A missing attribute becomes the string 'null' through String.valueOf, which parses as
		// false.
		Object isLogin = session.getAttribute("isSupwisdomCasLogin");
		return BooleanUtils.toBoolean(String.valueOf(isLogin));
	}

	/**
	 * 获取本系统根路径
	 *
	 * @param request
	 * @return
	 */
	public static String getBasePath(HttpServletRequest request) {
		String scheme = ConfigNewUtils.getValueByCodeAndKey("swCas", "scheme");
		if (StrUtil.isBlank(scheme)) {
			scheme = "https";
		}
		String serverName = ConfigNewUtils.getValueByCodeAndKey("swCas", "server_name");
		if (StrUtil.isBlank(serverName)) {
			serverName = request.getServerName();
		}
		String contextPath = request.getContextPath();//ctx

		return scheme + "://" + serverName + contextPath + "/";
	}

	/**
	 * 获取进入该controller之前的页面地址
	 *
	 * @param request
	 * @return
	 */
	public static String getTargetUrl(HttpServletRequest request) {
		String basePath = getBasePath(request);
		String targetUrl = request.getParameter("targetUrl");
		if (StrUtil.isEmpty(targetUrl)) {
			// A missing targetUrl falls back to the redirectUrl endpoint.
			targetUrl = basePath + "v1/openApi/sso/redirectUrl";
		}
		// 兼容base64
		else if (StrUtil.startWith(targetUrl, "base64")) {
			// The 'base64' prefix marks the form written by the service URL builders; the
			// remainder is decoded back to the original target.
			targetUrl = StrUtil.subSuf(targetUrl, "base64".length());
			targetUrl = Base64Utils.decodeBase64Str(targetUrl);
		}
		// 调用方给的地址须在本系统所在的域内(NGINX_ADDR)，否则回到默认地址
		if (!targetUrl.startsWith(basePath) && !UrlFormatUtils.isInSiteDomain(targetUrl, SysCache.getParamByKey("NGINX_ADDR"))) {
			targetUrl = basePath + "v1/openApi/sso/redirectUrl";
		}
		return targetUrl;
	}

	/**
	 * 判断是否有票据
	 *
	 * @param request
	 * @return
	 */
	public static boolean hasTicket(HttpServletRequest request) {
		// 确认登录成功后的ticket。
		Object ticket = request.getParameter("ticket");
		// An empty ticket counts as none.
		return ticket != null && !StringUtils.isEmpty(String.valueOf(ticket));
	}

	/**
	 * 获取URLEncode之后的service
	 *
	 * @param request
	 * @return
	 */
	public static String getURLEncodeServiceUrl(HttpServletRequest request) throws UnsupportedEncodingException {
		// Example: targetUrl X gives the service
		// basePath/v1/openApi/sso/login?targetUrl=base64<URL-safe Base64 of X>. On the return leg
		// getTargetUrl decodes this back to X, so rebuilding yields the identical service for
		// validation. The whole service is URL-encoded because it is itself a query value.
		String targetUrl = getTargetUrl(request);
		String base64TargetUrl = Base64Utils.encodeBase64Str(targetUrl);
		String basePath = getBasePath(request);
		String serviceUrlRoot = basePath + "v1/openApi/sso/login";
		String serviceUrl =
			serviceUrlRoot + "?" + "targetUrl" + "=" + "base64" + base64TargetUrl;
		return URLEncoder.encode(serviceUrl, "UTF-8");
	}

	public static String getURLEncodeServiceUrlApp(HttpServletRequest request)
		throws UnsupportedEncodingException {
		// app登录成功后跳转地址
		String basePath = getBasePath(request);
		String serviceUrlRoot = basePath + "v1/openApi/sso/ssoLoginApp";
		String serviceUrl = serviceUrlRoot;
		// Without a targetUrl parameter the service is the bare /ssoLoginApp path, matching what
		// ssoLoginApp validates against.
		if (StrUtil.isNotEmpty(request.getParameter("targetUrl"))) {
			serviceUrl = serviceUrlRoot + "?" + "targetUrl" + "=" + "base64" + Base64Utils.encodeBase64Str(getTargetUrl(request));
		}
		return URLEncoder.encode(serviceUrl, "UTF-8");

	}


	/**
	 * 获取本系统认证中心登录地址
	 *
	 * @param request
	 * @param casLoginUrl
	 * @return
	 */
	public static String getLoginUrl(HttpServletRequest request, String casLoginUrl) throws UnsupportedEncodingException {
		String encodeServiceUrl = getURLEncodeServiceUrl(request);
		return casLoginUrl + "?" + "service" + "=" + encodeServiceUrl;
	}

	/**
	 * 获取认证中心URL，用于票据认证
	 *
	 * @param request
	 * @param casValidateUrl
	 * @return
	 */
	public static String getServiceValidateUrl(HttpServletRequest request, String casValidateUrl)
		throws UnsupportedEncodingException {
		String encodeServiceUrl = getURLEncodeServiceUrl(request);
		Object ticket = request.getParameter("ticket");
		// The ticket is URL-encoded; the service is rebuilt from the current request, which
		// carries the same targetUrl that CAS echoed back.
		return casValidateUrl + "?" + "ticket" + "=" + URLEncoder.encode(String.valueOf(ticket), "UTF-8") + "&" + "service" + "=" + encodeServiceUrl;
	}


	public static String getServiceValidateUrlApp(HttpServletRequest request, String casValidateUrl)
		throws UnsupportedEncodingException {
		String encodeServiceUrl = getURLEncodeServiceUrlApp(request);
		Object ticket = request.getParameter("ticket");
		return casValidateUrl + "?" + "ticket" + "=" + URLEncoder.encode(String.valueOf(ticket), "UTF-8") + "&" + "service" + "=" + encodeServiceUrl;
	}

	/**
	 * 获取认证中心的登录账户的用户数据
	 *
	 * @param request
	 * @param casValidateUrl
	 * @return
	 * @throws IOException
	 */
	public static LoginUser getLoginUser(HttpServletRequest request, String casValidateUrl) throws IOException {
		String serviceValidateUrl = getServiceValidateUrl(request, casValidateUrl);
		log.info("serviceValidateUrl = " + serviceValidateUrl);
		// There is no catch, so a failing GET propagates to the controller; the response body is
		// judged by LoginUser.
		String casUserInfoXml = HttpRequestUtils.doGet(serviceValidateUrl);
		log.info("casUserInfoXml = " + casUserInfoXml);
		return new LoginUser(casUserInfoXml);
	}

	public static LoginUser getLoginUserApp(HttpServletRequest request, String casValidateUrl)
		throws IOException {
		String serviceValidateUrl = getServiceValidateUrlApp(request, casValidateUrl);
		log.info("getServiceValidateUrlApp = " + serviceValidateUrl);
		String casUserInfoXml = HttpRequestUtils.doGet(serviceValidateUrl);
		log.info("casUserInfoXml App = " + casUserInfoXml);
		return new LoginUser(casUserInfoXml);
	}

	/**
	 * 获取本系统认证中心登出地址
	 *
	 * @param request
	 * @param casLogoutUrl
	 * @return
	 */
	public static String getLogoutUrl(HttpServletRequest request, String casLogoutUrl) throws UnsupportedEncodingException {
		String basePath = getBasePath(request);
		// Logout always returns to the bare /login path, without a targetUrl.
		String loginUrlRoot = basePath + "v1/openApi/sso/login";
		String encodeLoginUrlRoot = URLEncoder.encode(loginUrlRoot, "UTF-8");
		return casLogoutUrl + "?" + "service" + "=" + encodeLoginUrlRoot;
	}

	public static void login(LoginUser loginUser, HttpSession session) {
		// isLogin reads the first attribute; logout removes both.
		session.setAttribute("isSupwisdomCasLogin", true);
		session.setAttribute("supwisdomCasLoginUser", loginUser);
	}

	public static void logout(HttpSession session) {
		session.removeAttribute("isSupwisdomCasLogin");
		session.removeAttribute("supwisdomCasLoginUser");
	}

}
