package com.drarara.integrating.sso.sudicase.utils;

import cn.hutool.core.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 苏迪微信接口工具类
 */
public class WeiXinUtil {

	/**
	 * 生成调用苏迪微信接口（_weixinApi）的安全令牌access_token：
	 * Base64URL( 应用名|时间戳毫秒|摘要 )，摘要 = signType( 应用名 + 时间戳 + 私钥 ) 的十六进制小写
	 *
	 * @param appName    应用名
	 * @param privateKey 应用私钥
	 * @param signType   摘要算法，如 MD5
	 */
	public static String encryptSecureToken(String appName, String privateKey, String signType) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		try {
			byte[] digest = MessageDigest.getInstance(signType).digest((appName + timestamp + privateKey).getBytes(StandardCharsets.UTF_8));
			String token = appName + "|" + timestamp + "|" + HexUtil.encodeHexStr(digest);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("不支持的签名方式：" + signType, e);
		}
	}
}
