/*
 * Holds the "1"/"0" flag values, the names that identify each third-party integration's
 * configuration, and a path template for the login error page.
 */
package com.drarara.thirdpart.constant;

/**
 * 参数
 */
public interface CommonConstants {

    /**
     * 通用
     */
    String YES = "1";

    /**
     * YES and NO are strings, so compare them with equals rather than as numbers.
     */
    String NO = "0";


    //配置名称
    String CONFIG_NAME_SW_CARD = "swCard";
    String CONFIG_NAME_CCB_LIFE_APP  = "ccbLifeApp";
    String CONFIG_NAME_SIGNAL  = "signal";
    String CONFIG_NAME_WXNY = "wxny";
    String CONFIG_NAME_CHAOXING_APP = "chaoxingCasApp";

    String CONFIG_NAME_WMXY = "wmxy";
    String CONFIG_NAME_OAUTH = "oauth";

    String CONFIG_NAME_YB = "yb";

    String CONFIG_NAME_CCB = "ccb";

    String CONFIG_NAME_JRXY = "jrxy";

    String CONFIG_NAME_SUPER_APP = "superApp";

    String CONFIG_NAME_SW_CAS = "swCas";

    String CONFIG_NAME_JASIGCAS = "jasigCas";

    /**
     * The values mix camelCase and snake_case, so copy each one exactly rather than deriving it
     * from the constant name.
     */
    String CONFIG_NAME_LIAN_YI_CAS = "lian_yi_cas";

    String CONFIG_NAME_ZHENG_FANG_CAS = "zheng_fang_cas";

    String CONFIG_NAME_DING_DING = "ding_ding";

    String CONFIG_NAME_WECHAT_APPLET = "wechat_applet";

    String CONFIG_NAME_AI_FACE = "ai_face";

    String CONFIG_NAME_ICE = "ice";

    String CONFIG_NAME_SW_DATAASSETS = "swDataassets";

    String CONFIG_NAME_WEI_XIAO = "weixiao";

    String CONFIG_NAME_HUA_TENG_CAS = "hua_teng_cas";

    String CONFIG_NAME_XJ_GREATDATA = "xjgreatData";

    /**
     * The two {} placeholders are filled in order, first with the title and then with the text.
     */
    String ERROR_URL_FORMAT = "pages/general/login/error?title={}&text={}";

    String CONFIG_NAME_WECHAT_MP = "wechat_mp";


}
