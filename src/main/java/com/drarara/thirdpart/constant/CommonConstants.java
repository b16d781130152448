/*
 * Holds yes/no flags as the strings "1" and "0", a set of configuration-name strings with one per
 * integration named in the comments (card, CAS, OAuth, WeChat, face recognition and others), and a
 * format string for an error-page path.
 */
package com.drarara.thirdpart.constant;

public interface CommonConstants {

	/**
	 * YES and NO are text, not booleans or ints, so stored or compared values must be exactly "1"
	 * or "0".
	 */
	String YES = "1";
	String NO = "0";

	/**
	 * Every configuration-name value in this interface is distinct, even where comments repeat;
	 * for example, the three 一卡通 entries map to swCard, swCardTwo and swCardThree.
	 */
	String CONFIG_NAME_CDGYXY = "cdgyxy";

	String CONFIG_NAME_CHAIN_DX = "chaindx";

	/**
	 * 一卡通
	 */
	String CONFIG_NAME_SW_CARD = "swCard";

	/**
	 * 一卡通
	 */
	String CONFIG_NAME_SW_CARD_TWO = "swCardTwo";

	/**
	 * 一卡通
	 */
	String CONFIG_NAME_SW_CARD_THREE = "swCardThree";

	/**
	 * 建行校园卡
	 */
	String CONFIG_NAME_CCB_LIFE_APP = "ccbLifeApp";

	/**
	 * 信号车
	 */
	String CONFIG_NAME_SIGNAL = "signal";

	String CONFIG_NAME_WXNY = "wxny";

	/**
	 * 超星 appkey
	 */
	String CONFIG_NAME_CHAOXING_APP = "chaoxingCasApp";

	String CONFIG_NAME_WMXY = "wmxy";

	String CONFIG_NAME_OAUTH = "oauth";

	/**
	 * 一部
	 */
	String CONFIG_NAME_YB = "yb";

	/**
	 * 建行
	 */
	String CONFIG_NAME_CCB = "ccb";

	String CONFIG_NAME_JRXY = "jrxy";

	/**
	 * 超级应用
	 */
	String CONFIG_NAME_SUPER_APP = "superApp";

	/**
	 * CAS配置
	 */
	String CONFIG_NAME_SW_CAS = "swCas";

	/**
	 * HDA_CAS配置
	 */
	String CONFIG_NAME_JASIGCAS = "jasigCas";

	/**
	 * 联谊CAS配置
	 */
	String CONFIG_NAME_LIAN_YI_CAS = "lian_yi_cas";

	/**
	 * 正方CAS配置
	 */
	String CONFIG_NAME_ZHENG_FANG_CAS = "zheng_fang_cas";

	/**
	 * 第三方CAS配置
	 */
	String CONFIG_NAME_THIRD_CAS = "thirdCas";

	/**
	 * OA-APP
	 */
	String CONFIG_NAME_CIP_OA = "cip_app";

	/**
	 * 钉钉
	 */
	String CONFIG_NAME_DING_DING = "ding_ding";

	String CONFIG_NAME_ZHONGZHI = "zhongzhi";

	/**
	 * 微信小程序
	 */
	String CONFIG_NAME_WECHAT_APPLET = "wechat_applet";

	/**
	 * 人脸识别
	 */
	String CONFIG_NAME_AI_FACE = "ai_face";

	/**
	 * 智慧课堂ICE
	 */
	String CONFIG_NAME_ICE = "ice";

	/**
	 * 数资配置区分
	 */
	String CONFIG_NAME_SW_DATAASSETS = "swDataassets";

	/**
	 * 微校
	 */
	String CONFIG_NAME_WEI_XIAO = "weixiao";

	/**
	 * 华腾CAS
	 */
	String CONFIG_NAME_HUA_TENG_CAS = "hua_teng_cas";

	String CONFIG_NAME_XJ_GREATDATA = "xjgreatData";

	/**
	 * The two {} placeholders take the title and then the text; String.format would leave them
	 * unfilled because it expects %s, so a formatter that fills {} left to right is needed, for
	 * example title "A" and text "B" give pages/general/login/error?title=A&text=B.
	 */
	String ERROR_URL_FORMAT = "pages/general/login/error?title={}&text={}";

	/**
	 * CAS配置
	 */
	String CONFIG_NAME_SUDI_CAS = "sudi_cas";

	/**
	 * 智慧校区
	 */
	String CONFIG_NAME_YSXX_SMART_CAMPUS = "smartCampus";

	String CONFIG_NAME_HNZYJSXY = "hnzyjsxy";

	String CONFIG_NAME_SXSF = "sxsf";

	/**
	 * V8-APP
	 */
	String CONFIG_NAME_V8_APP = "V8app";

	/**
	 * V5_STUWORK
	 */
	String CONFIG_NAME_V5_STUWORK  = "V5_stuwork";

	/**
	 * 微信公众号config_key
	 */
	String CONFIG_NAME_WECHAT_MP = "wechat_mp";

	/**
	 * OAUTH
	 */
	String CONFIG_NAME_XNNU_OAUTH = "xnnu_oauth";

	/**
	 * Values mix camelCase, snake_case and leading capitals (V8app, V5_stuwork), and string
	 * equality is case-sensitive, so "v8app" would not match "V8app".
	 */
	String CONFIG_NAME_SHDZ_OAUTH = "shdz_oauth";

	/**
	 * 人脸签到
	 */
	String CONFIG_NAME_SCHOOL_FACE = "school_face";

	String CONFIG_NAME_NCWL_OAUTH = "ncwl_oauth";
}
