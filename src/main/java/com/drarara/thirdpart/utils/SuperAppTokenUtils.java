/*
 * Logs a user into an external app service to get a JWT, and reads the user back out of such
 * tokens. The base URL comes from ConfigNewUtils under code superApp and key super_app_url. login
 * posts the credentials there, and getPublicKey downloads the RSA public key as PEM text, which
 * stringToPublicKey turns into an RSAPublicKey. getClaimsFromToken fetches that key again on every
 * call and verifies the token with it. isTokenExpired and getUserInfoFromToken build on its result
 * and report any failure as expired or as null.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class SuperAppTokenUtils {
    private static final Logger log = LoggerFactory.getLogger(SuperAppTokenUtils.class);

    /**
     * Holds the last downloaded key text; each getPublicKey call overwrites it, and all threads
     * share it.
     */
    static String publicKeyString;
	/**
	 * 超级app登录返回token
	 * @param username
	 * @param password
	 * @return
	 */
	public static String login(String username, String password) {
		// username and password fill the {username} and {password} URI variables, so RestTemplate
		// encodes them into the query string; the POST has no body, and the raw reply text,
		// expected to be the JWT, is returned.
		RestTemplate restTemplate = new RestTemplate();
		String url = ConfigNewUtils.getValueByCodeAndKey("superApp","super_app_url");
		if (StrUtil.isBlank(url)) {
			return null;
		}
		// 发起POST请求并获取JWT字符串
		return restTemplate.postForObject(url+"/jwt/token/login?username={username}&password={password}", null, String.class, username, password);
	}
	/**
	 * Strips the PEM header and footer and the newlines, Base64-decodes the rest as an X.509 key
	 * spec and builds an RSA key; any failure, including a null argument, is logged and returns
	 * null.
	 */
	public static RSAPublicKey stringToPublicKey(String publicKeyPem) {
			try {
				// 移除 PEM 头尾标记
				if (publicKeyPem.startsWith("-----BEGIN PUBLIC KEY-----")) {
					publicKeyPem = publicKeyPem.replaceAll("-----BEGIN PUBLIC KEY-----", "");
				}
				if (publicKeyPem.endsWith("-----END PUBLIC KEY-----")) {
					publicKeyPem = publicKeyPem.replaceAll("-----END PUBLIC KEY-----", "");
				}

				// 去除换行符
				publicKeyPem = publicKeyPem.replaceAll("\n", "");
				// 将 Base64 编码的公钥字符串解码
				X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyPem));
				KeyFactory x509KeyFactory = KeyFactory.getInstance("RSA");
				return (RSAPublicKey) x509KeyFactory.generatePublic(x509KeySpec);
			} catch (Throwable e) {
				log.error(e.getMessage());
				return null;
			}
		}

	public static Key getPublicKey() {
		String baseUrl = ConfigNewUtils.getValueByCodeAndKey("superApp", "super_app_url");
		if (StrUtil.isBlank(baseUrl)) {
			log.error("请检查第三方配置，超级app 是否开启，参数base_url 值是否正确");
			return null;
		}
		log.info("getPublicKey ---- url = {}",baseUrl + "/jwt/publicKey");
		// The key is downloaded over HTTP on every call; nothing is cached.
		publicKeyString = HttpUtil.get(baseUrl + "/jwt/publicKey");
		// 将公钥字符串转换为 PublicKey 对象
		return stringToPublicKey(publicKeyString);
	}
	private static Claims getClaimsFromToken(String token) {
		// A null key makes parsing throw as well, so every failure ends as null claims.
		Key publicKey = getPublicKey(); // 获取公钥
		Claims claims;
		try {
			// parseClaimsJws checks the signature and, in jjwt, also rejects a token whose exp
			// claim has passed, so expired tokens already end up here as null.
			claims = Jwts.parser()
				.setSigningKey(publicKey)
				.parseClaimsJws(token)
				.getBody();
		} catch (Exception e) {
			claims = null;
		}

		return claims;
	}
	/**
	 * Null claims or a missing exp cause a NullPointerException that is caught below, so an
	 * unreadable token counts as expired (true).
	 */
	public Boolean isTokenExpired(String token) {
		try {
			// 使用 Jwts.parser() 解析 JWT 字符串，并获取声明部分
			Claims claims = getClaimsFromToken(token);
			// 从声明中获取过期时间
			Date expiration = claims.getExpiration();
			// 获取当前时间
			Date now = new Date();
			// 如果过期时间在当前时间之前，则 Token 过期
			return expiration.before(now);
		} catch (Exception e) {
			log.error(e.getMessage());
			// 如果无法解析 Token，则认为 Token 已过期
			return true;
		}
	}
	/**
	 * 超级app 自己生成的token 的解密
	 * @param userToken
	 * @return
	 */
	public static String getUserInfoFromToken(String userToken) {
		// Returns the subject claim of a valid, unexpired token, or null on any failure, including
		// a failed key download or a blank base URL.
		try {
			Claims claims = getClaimsFromToken(userToken);

			Date expiration = claims.getExpiration();
			Date now = new Date();
			boolean expired = expiration.before(now);
			if (expired) {
				// 抛出异常，token不存在或已失效
				throw new RuntimeException("token 已经失效");
			}
			return claims.getSubject() ;
		} catch (Throwable e) {
			log.error(e.getMessage());
			return null;
		}
	}
}
