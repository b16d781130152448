package com.drarara.integrating.jrxy.utils;

/**
 * 今日校园 常量
 */
public class CampusConstant {

	/**
	 * 请求授权url
	 */
	public static final String GET_AUTHORIZE_URL = "https://www.cpdaily.com/connect/oauth2/authorize?response_type=code&client_id=clientId&redirect_uri=redirectUri&state=STATE";
	/**
	 * 获取token
	 */
	public static final String POST_TOKEN_URL = "https://www.cpdaily.com/connect/oauth2/token";
}
