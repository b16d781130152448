/*
 * Resolves where a successful SSO login is sent. The base path uses the configured scheme and
 * server name, falling back to https and the request host, plus the context path. A targetUrl
 * parameter, optionally base64-encoded behind a prefix, is kept only under that base path or as a
 * single-slash relative path; otherwise the default redirectUrl path is used.
 */
package com.drarara.integrating.sso.signal.utils;

import cn.hutool.core.util.StrUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasUtils {

	private static final Logger log = LoggerFactory.getLogger(CasUtils.class);

	/**
	 * 判断是否登录
	 * @param session session
	 * @return 是否登录
	 */
	public static boolean isLogin(HttpSession session){
		Object isLogin = session.getAttribute(Constants.LOGIN_KEY);
		// The attribute is stringified first, so an absent attribute reaches toBoolean as the text
		// null.
		return CommonUtils.BooleanUtils.toBoolean(String.valueOf(isLogin));
	}

	/**
	 * 获取基础路径
	 * @param request request
	 * @return 基础路径
	 */
	public static String getBasePath(final HttpServletRequest request) {
		String scheme = ConfigNewUtils.getValueByCodeAndKey("signal","scheme");
		if (StrUtil.isBlank(scheme)){
			scheme = "https";
		}
		String serverName = ConfigNewUtils.getValueByCodeAndKey("signal","server_name");
		if (StrUtil.isBlank(serverName)){
			serverName = request.getServerName();
		}
		String contextPath = request.getContextPath();
		return scheme + "://" + serverName + contextPath + "/";
	}

	/**
	 * 获取跳转的目标URI
	 * @param request request
	 * @return 目标URI
	 */
	public static String getTargetUrl(final HttpServletRequest request){
		String basePath = getBasePath(request);

		String targetUrl = request.getParameter(Constants.TARGET_URL_KEY);
		// 目标URI
		if (StrUtil.isEmpty(targetUrl)) {
			targetUrl = basePath + Constants.DEF_TARGET_URI;
		}
		//URI不为空，有BASE64_PREFIX则进行解码
		else if (StrUtil.startWith(targetUrl, Constants.BASE64_PREFIX)) {
			targetUrl = StrUtil.subSuf(targetUrl, Constants.BASE64_PREFIX.length());
			// Decoding happens before validation, so the decoded value is what gets checked.
			targetUrl = CommonUtils.Base64Utils.decodeBase64Str(targetUrl);
		}
		// 目标URI须位于本系统基础路径之下
		if (!isUnderBasePath(targetUrl, basePath)) {
			log.warn("目标URI不在本系统基础路径下，改用默认目标URI: {}", targetUrl);
			targetUrl = basePath + Constants.DEF_TARGET_URI;
		}
		return targetUrl;
	}

	private static boolean isUnderBasePath(String targetUrl, String basePath) {
		if (StrUtil.isEmpty(targetUrl) || StrUtil.contains(targetUrl, '\\')) {
			return false;
		}
		if (StrUtil.startWithIgnoreCase(targetUrl, basePath)) {
			return true;
		}
		// Paths like /x pass, but //h is refused because browsers read it as another host.
		return targetUrl.startsWith("/") && !targetUrl.startsWith("//");
	}
}
