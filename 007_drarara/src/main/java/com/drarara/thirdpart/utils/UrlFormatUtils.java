package com.drarara.thirdpart.utils;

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
}
