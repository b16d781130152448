/*
 * Signs a page for the jssdk by hashing the ticket, nonce, timestamp and URL with SHA-1.
 */
package com.drarara.integrating.jrxy.utils;

import cn.hutool.crypto.SecureUtil;

/**
 * 今日校园 jssdk签名
 */
public class SignUtil {

	/**
	 * jsapi_ticket、noncestr、timestamp、url按字段名顺序拼成串后的SHA1(小写十六进制)
	 */
	public static String getJsApiSingnature(String url, String noncestr, String timestamp, String jsapiTicket) {
		// The parameter order differs from the hashed order: url is the first argument but comes
		// last in the signed text.
		return SecureUtil.sha1("jsapi_ticket=" + jsapiTicket + "&noncestr=" + noncestr + "&timestamp=" + timestamp + "&url=" + url);
	}
}
