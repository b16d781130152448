package com.drarara.integrating.chaoxingcas.utils;

/**
 * @Description: 常量
 */
public interface ChaoXingConstant {

	/**
	 * 超星用户对接token的url
	 */
	String CHAO_XING_API_ACCESS_TOKEN_URL = "https://auth.chaoxing.com/sns/oauth2/access_token/v1.0";
	/**
	 * 超星用户对应用户account前缀
	 */
	String CHAO_XING_ACCESS_TOKEN_PREFIX = "chaoxing:accessToken:";
	/**
	 * 超星用户对接code对应token前缀
	 */
	String CHAO_XING_ACCESS_TOKEN_PREFIX_CODE = "chaoxing:accessToken:code:";
	/**
	 * 超星用户对接code对应refreshToken
	 */
	String CHAO_XING_REFRESH_TOKEN_PREFIX_CODE = "chaoxing:refreshToken:code:";
	/**
	 * 超星根据token请求用户信息的url
	 */
	String CHAO_XING_API_USER_URL = "https://v1.chaoxing.com/backSchool/user/getUserByTokenFormMooc";
}
