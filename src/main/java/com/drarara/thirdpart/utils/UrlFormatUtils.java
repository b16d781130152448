/*
 * Tidies assembled URLs and decides whether a redirect target stays inside the site's parent
 * domain or is a path on the same site.
 */
package com.drarara.thirdpart.utils;

import java.net.URI;
import java.util.Locale;

/**
 * 地址格式化
 */
public class UrlFormatUtils {

	/**
	 * 把拼接地址时多出的斜杠合并为一个，协议后的"//"保留
	 */
	public static String formatUrl(String url) {
		return url == null ? null : url.replaceAll("(?<!:)/{2,}", "/");
	}

	/**
	 * 跳转地址是否属于站点地址所在的域：站点主机去掉第一级后的域名或其子域名（如 portal.school.test 允许 app.school.test），
	 * 或站内相对地址
	 */
	public static boolean isInSiteDomain(String url, String siteUrl) {
		if (url == null || siteUrl == null) {
			return false;
		}
		try {
			URI target = URI.create(url.trim());
			if (target.getScheme() == null && target.getHost() == null) {
				// Only a path that starts with a single slash passes; "//host" and "page" are
				// rejected.
				return url.startsWith("/") && !url.startsWith("//");
			}
			String siteHost = URI.create(siteUrl.trim()).getHost();
			String scheme = target.getScheme();
			if (siteHost == null || target.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			// A siteHost of "portal.school.test" gives the domain "school.test"; "evilschool.test"
			// fails because a dot must come before the domain.
			String domain = siteHost.substring(siteHost.indexOf('.') + 1).toLowerCase(Locale.ROOT);
			String host = target.getHost().toLowerCase(Locale.ROOT);
			return host.equals(domain) || host.endsWith("." + domain);
		} catch (IllegalArgumentException e) {
			// URI.create throws on a malformed address, which is read as outside the domain.
			return false;
		}
	}
}
