/*
 * Shared constants for the third-party module: cache key prefixes for per-account tokens and
 * third-party configuration, fixed OAuth grant values used when requesting tokens, and a few
 * flags. The token key prefixes and GRANT_TYPE and SCOPE are read by GetSysUserAcessToken.
 */
package com.drarara.thirdpart.constant;

public interface CommonConstant {

	String DORM_ITORY_ECODE = "DORM_ITORY_ECODE";
	String DORM_ITORY_TYPE = "DORM_ITORY_TYPE";

	/**
	 * IO_FLAG_IN is the string "1" while UPDATE_FLAG is the Integer 1, so a comparison must use
	 * the matching type or equals will fail.
	 */
	String IO_FLAG_IN = "1";
	Integer UPDATE_FLAG = 1;

	//==============================SSO===========================//
	//SSO_CAS
	String SSO_SW_CAS = "sso:sw:casBasePath";
	//SSO_RETURN_URL
	String SSO_SW_REURL = "sso:sw:returnUrl";
	//SSO_SERVICE_URL
	String SSO_SW_SERVICEURL = "sso:sw:serviceUrl";
	//SSO_LOGOUT_URL
	String SSO_SW_LOGOUTURL = "sso:sw:logoutUrl";

	//================================SUPERAPP ====================//
	//SUPERAPP_URL
	String SUPERAPP_URL = "superapp:url";
	//SUPERAPP_SERVICE_URL
	String SUPERAPP_SERVICEURL = "superapp:serviceUrl";

	//=======================THIRD-PART====================================//
	//GRANT_TYPE
	String GRANT_TYPE = "thirdpart";
	//SCOPE
	String SCOPE = "all";

	/**
	 * GetSysUserAcessToken appends the account to this prefix, so account "u1" is cached under
	 * "BladeX-AccessToken::u1".
	 */
	String ACCESS_TOKEN_KEY = "BladeX-AccessToken::";

	String REFRESH_TOKEN_KEY = "BladeX-RefreshToken::";
	//Info_Token_KEY
	String INFO_TOKEN_KEY = "BladeX-InfoToken::";

	/**
	 * Root of the keys below; for example, MESSAGE_CONFIG_SET_ENABLE resolves to
	 * "third-part::config_message_set:enable".
	 */
	String THIRD_PART = "third-part::";

	String CONFIG_CODE = THIRD_PART + "config_code:";

	String MESSAGE_CONFIG_CODE = THIRD_PART + "config_message_code:";

	String MESSAGE_CONFIG_SET = THIRD_PART + "config_message_set:";

	String MESSAGE_CONFIG_SET_ENABLE = MESSAGE_CONFIG_SET + "enable";

	String MESSAGE_CONFIG_SET_ALL = MESSAGE_CONFIG_SET + "all";

	String SW_DATAASSETS_TOKEN_APPID = "swDataassets:token:appid:";

	String APPLICATION_DRARARA_DORM_STAY = "drarara-dorm-stay";
}
