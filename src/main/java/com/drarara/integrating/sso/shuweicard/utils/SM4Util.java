package com.drarara.integrating.sso.shuweicard.utils;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;

import java.nio.charset.StandardCharsets;

/**
 * 国密SM4工具类
 */
public class SM4Util {

	/**
	 * SM4/ECB/PKCS5Padding 解密
	 *
	 * @param hexKey     十六进制的128位密钥
	 * @param cipherText Base64（或十六进制）密文
	 * @return 明文
	 */
	public static String decryptEcb(String hexKey, String cipherText) {
		return SmUtil.sm4(HexUtil.decodeHex(hexKey)).decryptStr(cipherText, StandardCharsets.UTF_8);
	}
}
