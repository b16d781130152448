/*
 * Shared string constants: a "1"/"0" yes/no flag pair and configuration-name keys, one per
 * third-party integration, all implicitly public static final as interface fields.
 */
package com.drarara.thirdpart.constant;

public interface CommonConstants {

	/**
     * 是否为是 1:是 0:否
     */
    String YES = "1";
    /**
     * Flags are strings, so compare with equals against these constants; an Integer 1 never equals
     * "1".
     */
    String NO = "0";

    /**
     * 微门户
     */
    String CONFIG_NAME_WMXY = "wmxy";
    // oauth委托认证
    String CONFIG_NAME_OAUTH = "oauth";

    String CONFIG_NAME_YB = "yb";

    String CONFIG_NAME_CCB = "ccb";

    String CONFIG_NAME_JRXY = "jrxy";

    String CONFIG_NAME_SUPER_APP = "superApp";

    String CONFIG_NAME_SW_CAS = "swCas";
    //jasig cas
    String CONFIG_NAME_JASIGCAS = "jasigCas";

    //联易
    String CONFIG_NAME_LIAN_YI_CAS ="lian_yi_cas";
    //钉钉
    String CONFIG_NAME_DING_DING ="ding_ding";

    String CONFIG_NAME_WECHAT_APPLET ="wechat_applet";

    String CONFIG_NAME_AI_FACE ="ai_face";
    String CONFIG_NAME_ICE = "ice";

    //数改数据资产平台
    String CONFIG_NAME_SW_DATAASSETS = "swDataassets";

    //学生校内轻应用数据资产接入服务（大数据中心）
    String CONFIG_NAME_XJ_GREATDATA = "xjgreatData";
}
