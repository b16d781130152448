/*
 * Gathers shared constants: area-level codes, door-access configuration keys in a base set plus
 * suffixed A and B variants, in/out flags, single-sign-on and app setting keys, Redis key strings,
 * and dormitory leave and resource-type codes. Several keys are built by concatenating onto
 * THIRD_PART, so they share one common prefix.
 */
package com.drarara.thirdpart.constant;

/**
 * Interface fields are implicitly public static final. The String values here are compile-time
 * constants that the compiler copies into callers, so callers must be recompiled after a value
 * changes.
 */
public interface CommonConstant {

	/**
	 * 综合区域层级代码
	 */
	String AREA_LEVEL_CAMPUS = "AREA_LEVEL_CAMPUS" ; //校区
	String AREA_LEVEL_GARDEN = "AREA_LEVEL_GARDEN"; // 园区
	String AREA_LEVEL_BUILDING = "AREA_LEVEL_BUILDING" ; //楼栋
	String AREA_LEVEL_BUILDING_DORM = "AREA_LEVEL_BUILDING_DORM"; //楼栋【3级】
	String AREA_LEVEL_UNIT = "AREA_LEVEL_UNIT"; // 单元【门禁module与之对应】
	String DORM_ITORY_ECODE = "DORM_ITORY_ECODE";
	String DORM_ITORY_TYPE = "DORM_ITORY_TYPE";
	String CREATE_DORMITORY_AUTO = "createDormItoryAuto";// 自动获取当前层（最后一层）
	String CREATE_ITORY_AND_OUTID_AUTO = "createItoryAndOutIdAuto";// 统一获取宿舍房间编码且是门禁编码

	/**
	 * 门禁数采code（A）
	 */
	String DORM_ITORY_ECODE_A = "DORM_ITORY_ECODE_A";
	String DORM_ITORY_TYPE_A = "DORM_ITORY_TYPE_A";
	String CREATE_DORMITORY_AUTO_A = "createDormItoryAutoA";// 自动获取当前层（最后一层）
	String CREATE_ITORY_AND_OUTID_AUTO_A = "createItoryAndOutIdAutoA";// 统一获取宿舍房间编码且是门禁编码
	/**
	 * CREATE_DORMITORY_LIMIT keys exist only in the A and B groups, not the base group. The B
	 * group below mirrors A key for key, with a B suffix.
	 */
	String CREATE_DORMITORY_LIMIT_A = "CREATE_DORMITORY_LIMIT_A";// 统一获取宿舍高/低/所有层数标识

	/**
	 * 门禁数采code（B）
	 */
	String DORM_ITORY_ECODE_B = "DORM_ITORY_ECODE_B";
	String DORM_ITORY_TYPE_B = "DORM_ITORY_TYPE_B";
	String CREATE_DORMITORY_AUTO_B = "createDormItoryAutoB";// 自动获取当前层（最后一层）
	String CREATE_ITORY_AND_OUTID_AUTO_B = "createItoryAndOutIdAutoB";// 统一获取宿舍房间编码且是门禁编码
	String CREATE_DORMITORY_LIMIT_B = "CREATE_DORMITORY_LIMIT_B";// 统一获取宿舍高/低/所有层数标识

	/**
	 * 出入标识
	 *
	 */
	String IO_FLAG_IN = "1"; //入
	/**
	 * In/out flags are the strings "1" and "0", not numbers, so they must be compared with equals
	 * against string values.
	 */
	String IO_FLAG_OUT = "0"; //出

	/**
	 * This is a boxed Integer rather than a String literal, so it is not a compile-time constant
	 * and is not inlined into callers.
	 */
	Integer UPDATE_FLAG = 1;

	/**
	 * Single Sign Query Config
	 */
	String SSO_SW_CAS = "sso:sw:casBasePath";
	String SSO_SW_REURL = "sso:sw:returnUrl";
	String SSO_SW_SERVICEURL = "sso:sw:serviceUrl";
	String SSO_SW_LOGOUTURL = "sso:sw:logoutUrl";

	/**
	 * super App
	 */
	String SUPERAPP_URL = "superapp:url";
	String SUPERAPP_SERVICEURL = "superapp:serviceUrl";
	/**
	 * 授权模式
	 */
	String GRANT_TYPE = "thirdpart";
	/**
	 * 作用域
	 */
	String SCOPE = "all";
	/**
	 * Redis key
	 */
	String ACCESS_TOKEN_KEY = "BladeX-AccessToken::";
	/**
	 * Each token key ends in "::", so appending an identifier gives a full key; for example,
	 * ACCESS_TOKEN_KEY + "abc" is "BladeX-AccessToken::abc".
	 */
	String REFRESH_TOKEN_KEY = "BladeX-RefreshToken::";

	String INFO_TOKEN_KEY = "BladeX-InfoToken::";
	String THIRD_PART = "third-part::";

	/**
	 * This resolves to "third-part::config_code:", and every key below that is built from
	 * THIRD_PART shares the same "third-part::" start.
	 */
	String CONFIG_CODE = THIRD_PART + "config_code:";

	String MESSAGE_CONFIG_CODE = THIRD_PART + "config_message_code:";
	String MESSAGE_CONFIG_SET = THIRD_PART + "config_message_set:";
	String MSG_VERIFY_CODE = THIRD_PART + "msg_verify_code:";

	/**
	 * These two resolve to "third-part::config_message_set:enable" and
	 * "third-part::config_message_set:all".
	 */
	String MESSAGE_CONFIG_SET_ENABLE = MESSAGE_CONFIG_SET+"enable";
	String MESSAGE_CONFIG_SET_ALL = MESSAGE_CONFIG_SET+"all";

	/**
	 * 数据资产数据开放配置
	 */
	String SW_DATAASSETS_TOKEN_APPID = "swDataassets:token:appid:";

	/**
	 * 微应用名称
	 */
	String APPLICATION_DRARARA_DORM_STAY = "drarara-dorm-stay";
	/**
	 * 离寝配置是否开启Key
	 */
	String DORM_INOUT_GRANTTYPE_ISOPEN = "DORM_INOUT_GRANTTYPE_ISOPEN";
	/**
	 * 平时离寝配置
	 */
	Integer DORM_NORMAL_GRANTTYPE = 1;
	/**
	 * 节假日离寝配置
	 */
	Integer DORM_HOLIDAY_GRANTTYPE = 2;
	/**
	 * 宿舍门禁-》出入宿舍区域指定key
	 */
	String DORM_ITORY_DORM_AREACODE = "DORM_ITORY_DORM_AREACODE";
	/**
	 * 宿舍门禁-》出入门区域指定key
	 */
	String DORM_ITORY_DOOR_AREACODE = "DORM_ITORY_DOOR_AREACODE";

	/**
	 * 宿舍门禁-》资源类型指定key-宿舍
	 */
	String DORM_ITORY_RESOURCE_DORM_TYPE = "1";
	/**
	 * 宿舍门禁-》资源类型指定key-门禁
	 */
	String DORM_ITORY_RESOURCE_DOOR_TYPE = "2";
	/**
	 * 宿舍门禁-》资源类型指定key-默认门禁
	 */
	String DORM_ITORY_RESOURCE_DEFAULT_TYPE = "99";
}
