package com.drarara.thirdpart.utils;

import cn.hutool.core.util.HexUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES解密工具类
 * AES/CBC with zero padding: the key is the app secret, the iv the app id, the data hex.
 */
public class AESUtil {

	public static String decrypt(String data, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
			new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
		String plain = new String(cipher.doFinal(HexUtil.decodeHex(data)), StandardCharsets.UTF_8);
		int end = plain.length();
		while (end > 0 && plain.charAt(end - 1) == '\0') {
			end--;
		}
		return plain.substring(0, end);
	}
}
