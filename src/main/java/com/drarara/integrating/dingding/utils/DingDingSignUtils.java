/*
 * Builds the random nonce and the SHA-1 signature that a DingTalk JSAPI page configuration needs.
 */
package com.drarara.integrating.dingding.utils;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.crypto.SecureUtil;

/**
 * 钉钉 JSAPI 鉴权签名
 */
public class DingDingSignUtils {

	/**
	 * 随机字符串（字母和数字）
	 */
	public static String getRandomStr(int length) {
		return RandomUtil.randomString(length);
	}

	/**
	 * JSAPI签名：sha1("jsapi_ticket=…&noncestr=…&timestamp=…&url=…")
	 */
	public static String sign(String ticket, String nonceStr, long timeStamp, String url) {
		// Fields are joined in fixed alphabetical order and hashed to lowercase hex. No value is
		// URL-encoded first.
		return SecureUtil.sha1("jsapi_ticket=" + ticket + "&noncestr=" + nonceStr + "&timestamp=" + timeStamp + "&url=" + url);
	}
}
