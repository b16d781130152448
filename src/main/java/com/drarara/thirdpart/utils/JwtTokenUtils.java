package com.drarara.thirdpart.utils;

import com.drarara.integrating.sso.shuweicas.utils.XIdTokenUtils;

import org.springblade.core.tool.utils.SpringUtil;

/**
 * X-Id-Token 解析
 * The token is checked with the identity server's public key by XIdTokenUtils
 * (X-Id-Token.publicKeyUrl); the subject is the user's account.
 */
public class JwtTokenUtils {

	/**
	 * 获取token中的用户账号，token无效或过期时返回null
	 */
	public static String getTokenSubject(String token) {
		return SpringUtil.getBean(XIdTokenUtils.class).getSubject(token);
	}
}
