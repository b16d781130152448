/*
 * Shared string constants: "1"/"0" yes/no flags and the configuration name keys for third-party
 * integrations, such as authentication, unified login, DingTalk, mini-program and face recognition
 * settings.
 */
package com.drarara.thirdpart.constant;

/**
 * 通用常量
 */
public interface CommonConstants {


    /** 是 */
     String YES = "1";
    /** 否 */
     String NO = "0";

    /**
     * The values mix camelCase ("superApp", "swCas") and snake_case ("lian_yi_cas"), so match them
     * character for character.
     */
    String CONFIG_NAME_WMXY = "wmxy";
    /**认证服务 */
    String CONFIG_NAME_OAUTH = "oauth";
    String CONFIG_NAME_YB = "yb";
    String CONFIG_NAME_CCB = "ccb";
    String CONFIG_NAME_JRXY = "jrxy";
    String CONFIG_NAME_SUPER_APP = "superApp";
    /**统一认证 */
    String CONFIG_NAME_SW_CAS = "swCas";
    /**统一认证 */
    String CONFIG_NAME_JASIGCAS = "jasigCas";
    /**统一认证 */
    String CONFIG_NAME_LIAN_YI_CAS = "lian_yi_cas";
    /**钉钉 */
    String CONFIG_NAME_DING_DING = "ding_ding";
    /**小程序 */
    String CONFIG_NAME_WECHAT_APPLET = "wechat_applet";
    /**人脸识别 */
    String CONFIG_NAME_AI_FACE = "ai_face";
    String CONFIG_NAME_ICE = "ice";
}
