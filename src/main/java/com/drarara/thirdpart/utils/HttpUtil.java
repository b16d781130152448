/*
 * Wraps Hutool's GET, returning the response body as a string.
 */
package com.drarara.thirdpart.utils;

/**
 * HTTP请求工具类
 */
public class HttpUtil {

	/**
	 * GET请求，返回响应内容
	 */
	public static String getData2(String url) {
		return cn.hutool.http.HttpUtil.get(url);
	}
}
