/*
 * Shared keys and codes for the third-party module, grouped by comment: area level codes, three
 * parallel sets of dormitory system keys (unsuffixed, A for gate devices, and B), login flags, CAS
 * and SuperApp config paths, OAuth2 defaults, token and config cache prefixes, and dormitory grant
 * types. Every field is implicitly public, static and final because it is declared in an
 * interface. Several values end in a separator such as "::" or ":", and MESSAGE_CONFIG_SET_ENABLE
 * and MESSAGE_CONFIG_SET_ALL each begin with the full value of MESSAGE_CONFIG_SET.
 */
package com.drarara.thirdpart.constant;

/**
 * 公用常量配置
 */

public interface CommonConstant {
	/** 校区区域编号 */
	public static final String AREA_LEVEL_CAMPUS="AREA_LEVEL_CAMPUS";
	/** 花园区域编号 */
	public static final String AREA_LEVEL_GARDEN="AREA_LEVEL_GARDEN";
	/** 楼舍区域编号 */
	public static final String AREA_LEVEL_BUILDING="AREA_LEVEL_BUILDING";
	/** 房源区域编号 */
	public static final String AREA_LEVEL_BUILDING_DORM="AREA_LEVEL_BUILDING_DORM";
	/** 宿舍区域编号 */
	public static final String AREA_LEVEL_UNIT="AREA_LEVEL_UNIT";
	
	/** 系统ecode */
	public static final String DORM_ITORY_ECODE="DORM_ITORY_ECODE";
	/** 学校类型 */
	public static final String DORM_ITORY_TYPE="DORM_ITORY_TYPE";
	/**
	 * These two values are camelCase, unlike the upper-case keys just above, so a lookup must use
	 * the exact string shown.
	 */
	public static final String CREATE_DORMITORY_AUTO = "createDormItoryAuto";
	public static final String CREATE_ITORY_AND_OUTID_AUTO = "createItoryAndOutIdAuto";
	
	/** 系统ecode (闸机设备)*/
	public static final String DORM_ITORY_ECODE_A="DORM_ITORY_ECODE_A";
	/** 学校类型(闸机设备) */
	public static final String DORM_ITORY_TYPE_A="DORM_ITORY_TYPE_A";
	/**
	 * The A set repeats the unsuffixed key pattern, adding "A" to each value.
	 */
	public static final String CREATE_DORMITORY_AUTO_A = "createDormItoryAutoA";
	public static final String CREATE_ITORY_AND_OUTID_AUTO_A = "createItoryAndOutIdAutoA";
	
	/**
	 * Only the A and B sets have a creation-limit key; the unsuffixed set has none.
	 */
	public static final String CREATE_DORMITORY_LIMIT_A="CREATE_DORMITORY_LIMIT_A";
	
	/** 系统ecode */
	public static final String DORM_ITORY_ECODE_B="DORM_ITORY_ECODE_B";
	/** 学校类型 */
	public static final String DORM_ITORY_TYPE_B="DORM_ITORY_TYPE_B";
	/**
	 * The B set has the same four-key shape as the A set, with "B" in place of "A".
	 */
	public static final String CREATE_DORMITORY_AUTO_B = "createDormItoryAutoB";
	public static final String CREATE_ITORY_AND_OUTID_AUTO_B = "createItoryAndOutIdAutoB";
	public static final String CREATE_DORMITORY_LIMIT_B="CREATE_DORMITORY_LIMIT_B";
	
	/** 登入 */
	public static final String IO_FLAG_IN = "1";
	/** 登出 */
	public static final String IO_FLAG_OUT = "0";
	
	/**
	 * Declared as a boxed Integer, so compare it with equals rather than ==.
	 */
	public static final Integer UPDATE_FLAG = 1;
	
	/** CAS相关配置 */
	public static final String SSO_SW_CAS = "sso:sw:casBasePath";
	/**
	 * Shares the "sso:sw:" prefix with SSO_SW_CAS, so all four CAS keys sit under one path.
	 */
	public static final String SSO_SW_REURL = "sso:sw:returnUrl";
	public static final String SSO_SW_SERVICEURL = "sso:sw:serviceUrl";
	public static final String SSO_SW_LOGOUTURL = "sso:sw:logoutUrl";
	
	/** SUPERAPP业务相关配置 */
	public static final String SUPERAPP_URL = "superapp:url";
	/** SUPERAPP获取访问地址 **/
	public static final String SUPERAPP_SERVICEURL = "superapp:serviceUrl";
	
	/** oauth2.0默认授权类型 */
	public static final String GRANT_TYPE = "thirdpart";
	/** oauth2.0默认权限范围  */
	public static final String SCOPE = "all";
	
	
	/** Oauth2.0--token相关前缀配置 */
	public static final String ACCESS_TOKEN_KEY = "BladeX-AccessToken::";
	/**
	 * Follows the same prefix-and-"::" form as ACCESS_TOKEN_KEY.
	 */
	public static final String REFRESH_TOKEN_KEY = "BladeX-RefreshToken::";
	/**
	 * Same form as the access and refresh token prefixes.
	 */
	public static final String INFO_TOKEN_KEY = "BladeX-InfoToken::";
	/** 第三方接口调用--配置信息 */
	public static final String THIRD_PART = "third-part::";
	/** 第三方接口调用--配置信息--按照configCode获取 */
	public static final String CONFIG_CODE = "third-part::config_code:";
	/** 第三方接口调用--消息配置信息--按照configCode获取 */
	public static final String MESSAGE_CONFIG_CODE = "third-part::config_message_code:";
	/** 第三方接口调用--消息配置信息--按照configType(消息渠道)获取,比如(短信、微信..) */
	public static final String MESSAGE_CONFIG_SET = "third-part::config_message_set:";
	
	/** 第三方接口调用--消息配置信息--按照configType(消息渠道)获取,比如(短信、微信..) -- 仅启用的 */
	public static final String MESSAGE_CONFIG_SET_ENABLE = "third-part::config_message_set:enable";
	
	/** 第三方接口调用--消息配置信息--按照configType(消息渠道)获取,比如(短信、微信..) -- 包含所有 */
	public static final String MESSAGE_CONFIG_SET_ALL = "third-part::config_message_set:all";
		
	
	/** 数据中心 **/
	public static final String SW_DATAASSETS_TOKEN_APPID = "swDataassets:token:appid:";
	
	/** 公寓住宿申请 (新)*/
	public static final String APPLICATION_DRARARA_DORM_STAY = "drarara-dorm-stay";
	
	/** 公寓出入校授权-是否启用*/
	public static final String DORM_INOUT_GRANTTYPE_ISOPEN = "DORM_INOUT_GRANTTYPE_ISOPEN";
	/** 平日*/
	public static final Integer DORM_NORMAL_GRANTTYPE = 1;
	/** 周期性(寒暑假)*/
	public static final Integer DORM_HOLIDAY_GRANTTYPE = 2;
	
	
}
