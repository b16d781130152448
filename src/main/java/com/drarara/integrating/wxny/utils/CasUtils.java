/*
 * Builds the site's base URL from the "wxny" configuration, falling back to request values, and
 * resolves a redirect target from the targetUrl request parameter. The parameter may be
 * base64-encoded, and the target falls back to the default redirect path unless it stays on this
 * host.
 */
package com.drarara.integrating.wxny.utils;

import cn.hutool.core.util.StrUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

/**
 * CAS选项工具类
 *
 */
@Slf4j
public class CasUtils {

	/**
	 * 获取地址
	 *
	 * @param request 请求
	 * @return String
	 */
	public static String getBasePath(HttpServletRequest request) {
		String scheme = ConfigNewUtils.getValueByCodeAndKey("wxny", "scheme");
		if (StrUtil.isBlank(scheme)){
			scheme = "https";
		}
		String serverName = ConfigNewUtils.getValueByCodeAndKey("wxny", "server_name");
		if (StrUtil.isBlank(serverName)){
			serverName = request.getServerName();
		}
		String contextPath = request.getContextPath();
		return scheme + "://" + serverName + contextPath + "/";
	}

	/**
	 * 获取跳转地址，以base64开头的参数先解码
	 *
	 * @param request 请求
	 * @return String
	 */
	public static String getTargetUrl(HttpServletRequest request){
		String basePath = getBasePath(request);
		String targetUrl = request.getParameter(Constants.TARGET_URL_KEY);
		if(StrUtil.isEmpty(targetUrl)){
			targetUrl = basePath + Constants.DEF_TARGET_URI;
		}else {
			// A value that starts with "base64" has the prefix stripped and the rest decoded
			// before it is checked.
			if(StrUtil.startWith(targetUrl, Constants.BASE64_PREFIX)){
				targetUrl = StrUtil.subSuf(targetUrl, Constants.BASE64_PREFIX.length());
				targetUrl = CommonUtils.Base64Utils.decodeBase64Str(targetUrl);
			}
			// Any target that fails the host check, whether decoded or plain, is replaced by the
			// default.
			if (!isSameSite(targetUrl, basePath)) {
				targetUrl = basePath + Constants.DEF_TARGET_URI;
			}
		}
		return targetUrl;
	}

	/**
	 * 判断跳转地址是否为本站地址（相对路径或与本站同一主机）
	 */
	private static boolean isSameSite(String targetUrl, String basePath) {
		if (StrUtil.isEmpty(targetUrl)) {
			return false;
		}
		try {
			URI target = new URI(targetUrl.trim());
			// Without a scheme, only a reference with no authority counts as local, so "//host/x"
			// is rejected.
			if (target.getScheme() == null) {
				return target.getRawAuthority() == null;
			}
			// Only absolute http or https URLs pass, and only the host is compared, ignoring case
			// and port. A malformed URI yields false.
			if (!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
				return false;
			}
			String baseHost = new URI(basePath).getHost();
			return baseHost != null && baseHost.equalsIgnoreCase(target.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
