/*
 * Holds shared constants: flags, single sign-on configuration keys, token grant values and cache
 * key prefixes.
 */
package com.drarara.thirdpart.constant;

/**
 * 共用常量
 **/
public interface CommonConstant {

	String DORM_ITORY_ECODE = "DORM_ITORY_ECODE";

	String DORM_ITORY_TYPE = "DORM_ITORY_TYPE";

	/**
	 * 在离校表示：在校
	 */
	String IO_FLAG_IN = "1";
	/**
	 * 此条数据是否为最新数据：最新数据
	 */
	Integer UPDATE_FLAG = 1;
	/**
	 * 单点登录配置
	 */
	String SSO_SW_CAS ="sso:sw:casBasePath";

	String SSO_SW_REURL="sso:sw:returnUrl";

	String SSO_SW_SERVICEURL="sso:sw:serviceUrl";

	String SSO_SW_LOGOUTURL="sso:sw:logoutUrl";

	String SUPERAPP_URL ="superapp:url";

	String SUPERAPP_SERVICEURL ="superapp:serviceUrl";

	/**
	 * Grant type and scope values, kept together for token requests.
	 */
	String GRANT_TYPE = "thirdpart";
	String SCOPE = "all";
	/**
	 * 缓存key
	 */
	String ACCESS_TOKEN_KEY = "BladeX-AccessToken::";
	String REFRESH_TOKEN_KEY = "BladeX-RefreshToken::";
	String INFO_TOKEN_KEY = "BladeX-InfoToken::";
	String THIRD_PART = "third-part::";
	/**
	 * Built on THIRD_PART so that the third-party cache keys share one prefix; this one resolves
	 * to third-part::config_code:.
	 */
	String CONFIG_CODE = THIRD_PART+"config_code:";
	String MESSAGE_CONFIG_CODE = THIRD_PART+"config_message_code:";
	String MESSAGE_CONFIG_SET = THIRD_PART+"config_message_set:";
	/**
	 * Resolves to third-part::config_message_set:enable, and the constant below ends in all under
	 * the same set prefix.
	 */
	String MESSAGE_CONFIG_SET_ENABLE = MESSAGE_CONFIG_SET+"enable";
	String MESSAGE_CONFIG_SET_ALL = MESSAGE_CONFIG_SET+"all";
}
