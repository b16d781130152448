/*
 * Builds signed login links for message targets and undoes them. n is encrypted with the public
 * key and decrypted with the private one, and the HMAC signature is keyed by the private key
 * string. Both keys are static fields that Spring sets through the setters.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 消息链接加密工具类
 * A message link carries the target url, n = the RSA-encrypted "account_timestamp" and s = the
 * signature of url and n; ApiMessageHandlerController checks s, decrypts n and logs the account
 * in. The links point at this service through the gateway address of the NGINX_ADDR param.
 */
@Component
public class MessageUrlRsaUtil {

	private static final Logger log = LoggerFactory.getLogger(MessageUrlRsaUtil.class);

	private static final String HANDLER_PATH = "/api/drarara-thirdpart/v1/openApi/message/";

	private static String publicKeyBase64;

	private static String privateKeyBase64;

	@Value("${rsa.publicKeyBase64}")
	public void setPublicKeyBase64(String publicKeyBase64) {
		MessageUrlRsaUtil.publicKeyBase64 = publicKeyBase64;
	}

	@Value("${rsa.privateKeyBase64}")
	public void setPrivateKeyBase64(String privateKeyBase64) {
		MessageUrlRsaUtil.privateKeyBase64 = privateKeyBase64;
	}

	/**
	 * 移动端消息链接
	 */
	public static String transcoding(String url, String account) {
		return link("toUrl", url, account);
	}

	/**
	 * PC端消息链接
	 */
	public static String transcodingPc(String url, String account) {
		return link("toUrlPc", url, account);
	}

	private static String link(String route, String url, String account) {
		// A blank url or account returns the url as it is, with no n or s.
		if (StrUtil.hasBlank(url, account)) {
			return url;
		}
		String encodedUrl = URLUtil.encodeAll(url, StandardCharsets.UTF_8);
		// Time is in Unix seconds, e.g. account " abc " at 1000000 ms gives abc_1000.
		String n = encryptStr(account.trim() + "_" + System.currentTimeMillis() / 1000);
		// A trailing slash is removed so that joining HANDLER_PATH yields no double slash.
		String base = StrUtil.removeSuffix(SysCache.getParamByKey("NGINX_ADDR"), "/");
		// The signature covers the once-encoded url, which one round of query decoding recovers
		// from the twice-encoded parameter.
		return base + HANDLER_PATH + route + "?url=" + URLUtil.encodeAll(encodedUrl, StandardCharsets.UTF_8)
			+ "&n=" + URLUtil.encodeAll(n, StandardCharsets.UTF_8) + "&s=" + infoAbstract(encodedUrl, n);
	}

	/**
	 * 链接签名：url与n的HMAC-SHA256摘要
	 */
	public static String infoAbstract(String url, String n) {
		return SecureUtil.hmacSha256(privateKeyBase64).digestHex(url + "&" + n);
	}

	public static String encryptStr(String str) {
		return new RSA(null, publicKeyBase64).encryptBase64(str, KeyType.PublicKey);
	}

	/**
	 * 解密n，失败时返回null
	 */
	public static String decryptStr(String n) {
		try {
			return new RSA(privateKeyBase64, null).decryptStr(n, KeyType.PrivateKey);
		} catch (Exception e) {
			// Bad input, a wrong key or an altered n all end here as null.
			log.error("消息链接解密失败：{}", e.getMessage());
			return null;
		}
	}
}
