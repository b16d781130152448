/*
 * Shared constants: system-parameter keys read through the parameter cache, single-sign-on and app
 * path keys, the third-party grant type and scope, and cache key prefixes, several of them built
 * by joining a common prefix to a suffix.
 */
package com.drarara.thirdpart.constant;

/**
 * 公共常量
 *
 */
public interface CommonConstant {

	// 门禁参数编号
	String DORM_ITORY_ECODE = "DORM_ITORY_ECODE";// 宿舍和门禁对接标识（ecode）
	String DORM_ITORY_TYPE = "DORM_ITORY_TYPE";// 宿舍和门禁对接标识（dormtype）

	String IO_FLAG_IN = "1";
	/**
	 * Stored as updateflag on each row written by saveItoryAndOutId.
	 */
	Integer UPDATE_FLAG = 1;

	/**
	 * SSO前端唯一标识
	 */
	String SSO_SW_CAS = "sso:sw:casBasePath";
	String SSO_SW_REURL = "sso:sw:returnUrl";
	String SSO_SW_SERVICEURL = "sso:sw:serviceUrl";
	String SSO_SW_LOGOUTURL = "sso:sw:logoutUrl";


	/**
	 * 超级应用的路径
	 */
	String SUPERAPP_URL = "superapp:url";
	String SUPERAPP_SERVICEURL = "superapp:serviceUrl";

	/**
	 * 第三方授权类型
	 */
	String GRANT_TYPE = "thirdpart";


	String SCOPE = "all";


	/************************redis*********************/
	String ACCESS_TOKEN_KEY = "BladeX-AccessToken::";
	String REFRESH_TOKEN_KEY = "BladeX-RefreshToken::";
	String INFO_TOKEN_KEY = "BladeX-InfoToken::";

	/**
	 * Base prefix for the derived keys below; for example, MESSAGE_CONFIG_SET_ALL expands to
	 * "third-part::config_message_set:all".
	 */
	String THIRD_PART = "third-part::";
	String CONFIG_CODE = THIRD_PART+"config_code:";
	String MESSAGE_CONFIG_CODE = THIRD_PART+"config_message_code:";
	String MESSAGE_CONFIG_SET = THIRD_PART+"config_message_set:";
	String MESSAGE_CONFIG_SET_ENABLE = MESSAGE_CONFIG_SET+"enable";
	String MESSAGE_CONFIG_SET_ALL = MESSAGE_CONFIG_SET+"all";

	/**
	 * redis 缓存
	 */
	//数据资产和星聚合工
	String SW_DATAASSETS_TOKEN_APPID = "swDataassets:token:appid:";
	String XJ_GREAT_TOKEN_APPID = "xjGreat:token:appid:";



}
