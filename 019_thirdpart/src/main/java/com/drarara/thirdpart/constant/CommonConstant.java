/*
 * Shared constants for the third-party module: cache keys and Redis key prefixes, fixed token
 * request parameters, dormitory access dictionary codes and grant-type codes. Fields of an
 * interface are implicitly public static final, so callers read them as CommonConstant.X or by
 * static import, as GetSysUserAcessToken does for the token prefixes, GRANT_TYPE and SCOPE.
 */
package com.drarara.thirdpart.constant;

public interface CommonConstant {

    /**
     * 住宿生入离校识别唯一字段
     */
    String DORM_ITORY_ECODE = "DORM_ITORY_ECODE";

    /** 住宿生类型 */
    String DORM_ITORY_TYPE = "DORM_ITORY_TYPE";

    /*
    进出类型：进
     */
    String IO_FLAG_IN = "1";

    /** 通行状态更新为已推送专用Flag */
    Integer UPDATE_FLAG = 1;


    /*
        单点登录相关缓存key
     */
    String SSO_SW_CAS = "sso:sw:casBasePath";
    /**
     * These keys share the sso:sw: prefix with SSO_SW_CAS, so each names a separate cache entry
     * for the same single sign-on setup.
     */
    String SSO_SW_REURL = "sso:sw:returnUrl";
    String SSO_SW_SERVICEURL = "sso:sw:serviceUrl";
    String SSO_SW_LOGOUTURL = "sso:sw:logoutUrl";
    /**
     * SUPERAPP登录后跳转地址
     */
    String SUPERAPP_URL = "superapp:url";
    /**
     * Sits under the superapp: prefix beside SUPERAPP_URL, so the two are separate entries.
     */
    String SUPERAPP_SERVICEURL = "superapp:serviceUrl";

    /*
        获取access_token所需字段,此参数固定
     */
    String GRANT_TYPE = "thirdpart";
    /**
     * GetSysUserAcessToken sends this with GRANT_TYPE on every token request, so the encrypted
     * account is the only request value that changes per call.
     */
    String SCOPE = "all";

    //access_token前缀
    String ACCESS_TOKEN_KEY = "BladeX-AccessToken::";
    //refresh_token前缀
    String REFRESH_TOKEN_KEY = "BladeX-RefreshToken::";
    //infoToken
    String INFO_TOKEN_KEY="BladeX-InfoToken::";

    //key前缀
    String THIRD_PART = "third-part::";

    //configCode
    String CONFIG_CODE = THIRD_PART + "config_code:";
    //messageConfigCode
    String MESSAGE_CONFIG_CODE = THIRD_PART + "config_message_code:";
    //messageConfigSet
    String MESSAGE_CONFIG_SET = THIRD_PART + "config_message_set:";
    //消息配置启用
    String MESSAGE_CONFIG_SET_ENABLE = MESSAGE_CONFIG_SET + "enable";
    //消息配置全部
    String MESSAGE_CONFIG_SET_ALL = MESSAGE_CONFIG_SET + "all";
    //shuwei-dataassets获取token
    String SW_DATAASSETS_TOKEN_APPID= "swDataassets:token:appid:";

    //住宿应用编码
    String APPLICATION_DRARARA_DORM_STAY = "drarara-dorm-stay";

    /**
     * 赋权类型
     */
    String DORM_INOUT_GRANTTYPE_ISOPEN = "DORM_INOUT_GRANTTYPE_ISOPEN";
    /** 按月赋权 */
    Integer DORM_NORMAL_GRANTTYPE = 1;
    /** 按固定时间 */
    Integer DORM_HOLIDAY_GRANTTYPE = 2;
}
