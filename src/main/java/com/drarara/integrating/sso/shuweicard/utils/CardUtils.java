/*
 * Turns the card mini-program's encrypted p parameter into plaintext: it puts back the '+' signs,
 * then SM4-decrypts with the hex key.
 */
package com.drarara.integrating.sso.shuweicard.utils;

/**
 * 树维一卡通小程序参数工具类
 */
public class CardUtils {

	/**
	 * 解密一卡通小程序传来的参数p，明文形如 custname=..&amp;stuempno=..
	 * 经URL传递的Base64密文中的"+"可能变为空格，先还原再解密
	 */
	public static String decodeValue(String secretKey, String value) {
		return SM4Util.decryptEcb(secretKey, value.replaceAll(" ", "+"));
	}
}
