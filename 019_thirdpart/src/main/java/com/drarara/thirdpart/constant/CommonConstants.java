/*
 * Name keys for integration configurations, each a short string such as "swCard" or "wechat_mp",
 * plus the YES/NO flags and a login error page template. The keys mix camelCase and snake_case, so
 * any match against them must use the exact string as written. ERROR_URL_FORMAT has two {}
 * placeholders, filled in order with a title and then a text.
 */
package com.drarara.thirdpart.constant;

/**
 * YES and NO here hold the same "1" and "0" values as the constants of the same name in
 * ConstantMessage.
 */
public interface CommonConstants {

    /**
     * 是
     */
    String YES = "1";

    /**
     * 否
     */
    String NO = "0";

    /**
     * chaindx
     */
    String CONFIG_NAME_CHAIN_DX = "chaindx";
    /**
     * 一卡通 shuwei-card
     */
    String CONFIG_NAME_SW_CARD = "swCard";
    /**
     * 一卡通 shuwei-card2
     */
    String CONFIG_NAME_SW_CARD_TWO = "swCardTwo";
    /**
     * 一卡通 shuwei-card3
     */
    String CONFIG_NAME_SW_CARD_THREE = "swCardThree";
    /**
     * 建行认证中心
     */
    String CONFIG_NAME_CCB_LIFE_APP = "ccbLifeApp";
    /**
     * signal
     */
    String CONFIG_NAME_SIGNAL = "signal";
    /**
     * wxny对接配置
     */
    String CONFIG_NAME_WXNY = "wxny";
    /**
     * 学习通
     */
    String CONFIG_NAME_CHAOXING_APP = "chaoxingCasApp";

    /**
     * 微密校园
     */
    String CONFIG_NAME_WMXY = "wmxy";

    /**
     * 统一身份认证
     */
    String CONFIG_NAME_OAUTH = "oauth";

    /**
     * yb
     */
    String CONFIG_NAME_YB = "yb";

    /**
     * 建行支付平台
     */
    String CONFIG_NAME_CCB = "ccb";

    /**
     * jrxy
     */
    String CONFIG_NAME_JRXY = "jrxy";

    /**
     * 超级APP
     */
    String CONFIG_NAME_SUPER_APP = "superApp";

    /**
     * 统一认证中心
     */
    String CONFIG_NAME_SW_CAS = "swCas";
    /**
     * These CAS keys differ in casing: jasigCas is camelCase, while the two below use snake_case.
     */
    String CONFIG_NAME_JASIGCAS = "jasigCas";
    String CONFIG_NAME_LIAN_YI_CAS = "lian_yi_cas";
    String CONFIG_NAME_ZHENG_FANG_CAS = "zheng_fang_cas";

    /**
     * The constant name reads CIP_OA but the value is "cip_app", and anything matching by value
     * must use "cip_app".
     */
    String CONFIG_NAME_CIP_OA = "cip_app";
    /**
     * 钉钉直连
     */
    String CONFIG_NAME_DING_DING = "ding_ding";

    /**
     * 微信小程序
     */
    String CONFIG_NAME_WECHAT_APPLET = "wechat_applet";
    /**
     * AI人脸
     */
    String CONFIG_NAME_AI_FACE = "ai_face";
    /**
     * ice平台
     */
    String CONFIG_NAME_ICE = "ice";

    /**
     * shuwei-dataassets数据资产
     */
    String CONFIG_NAME_SW_DATAASSETS = "swDataassets";

    /**
     * 微校
     */
    String CONFIG_NAME_WEI_XIAO = "weixiao";

    /**
     * 华腾统一认证
     */
    String CONFIG_NAME_HUA_TENG_CAS = "hua_teng_cas";

    /**
     * 大数据平台
     */
    String CONFIG_NAME_XJ_GREATDATA = "xjgreatData";

    /**
     * 统一认证异常提示页
     */
    String ERROR_URL_FORMAT = "pages/general/login/error?title={}&text={}";
    /**
     * 苏迪cas
     */
    String CONFIG_NAME_SUDI_CAS = "sudi_cas";

    /**
     * 智慧校园
     */
    String CONFIG_NAME_YSXX_SMART_CAMPUS = "smartCampus";

    /**
     * 微信公众号
     */
    String CONFIG_NAME_WECHAT_MP = "wechat_mp";
    /**
     * xnnu统一认证
     */
    String CONFIG_NAME_XNNU_OAUTH = "xnnu_oauth";

    /**
     * shdz_oauth 单点登陆
     */
    String CONFIG_NAME_SHDZ_OAUTH = "shdz_oauth";

}
