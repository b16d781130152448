/*
 * Singleton wrapper returning hutool's MD5 digest of a string as lowercase hex.
 */
package com.drarara.integrating.sso.signal.utils;

import cn.hutool.crypto.SecureUtil;

/**
 * MD5工具类
 */
public class MD5Util {

	private static final MD5Util INSTANCE = new MD5Util();

	public static MD5Util getInstance() {
		return INSTANCE;
	}

	/**
	 * 32位小写MD5
	 */
	public String toMD5(String str) {
		return SecureUtil.md5(str);
	}
}
