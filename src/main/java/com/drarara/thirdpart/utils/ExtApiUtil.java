/*
 * Static helpers for pushed payloads: decrypt turns every failure into null, and
 * getSignatureString returns the HMAC-SHA256 hex of a text under the given key.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * 开放接口(三方系统推送)工具：报文 AES/CBC/PKCS5Padding 解密(Base64 或 Hex 密文)，签名 HmacSHA256(十六进制小写)
 */
@Slf4j
public class ExtApiUtil {

	/**
	 * 解密，失败返回 null
	 */
	public static String decrypt(String data, String key, String iv) {
		try {
			// Key and iv are the strings' UTF-8 bytes, so the key must be 16, 24 or 32 bytes and
			// the iv 16.
			AES aes = new AES(Mode.CBC, Padding.PKCS5Padding, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
			return aes.decryptStr(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Callers must check for null.
			log.warn("开放接口报文解密失败: {}", e.getMessage());
			return null;
		}
	}

	public static String getSignatureString(String originText, String key) {
		return SecureUtil.hmacSha256(key).digestHex(originText, StandardCharsets.UTF_8);
	}
}
