/*
 * Holds the "1"/"0" flag strings and the configCode names that pick a third-party integration's
 * settings. There is also one error-page path template, ERROR_URL_FORMAT, whose two "{}"
 * placeholders fill the title and text query parameters in that order. Some values match channel
 * names in ConstantMessage: "weixiao" and "ding_ding" appear in both interfaces. Fields written
 * without modifiers, such as CONFIG_NAME_WECHAT_MP, are still public static final because this is
 * an interface.
 */
package com.drarara.thirdpart.constant;

/**
 * @description: 系统通用常量
 */
public interface CommonConstants {

    /**
     * The same "1" string as ConstantMessage.YES and CommonConstant.IO_FLAG_IN. Because it is a
     * String, compare it with equals, not ==.
     */
    String YES        = "1";
    /**
     * The same "0" string as ConstantMessage.NO and CommonConstant.IO_FLAG_OUT.
     */
    String NO         = "0";


	/** cdgyxy相关配置--configCode */
	public static final String CONFIG_NAME_CDGYXY = "cdgyxy";
	/** chaindx相关配置--configCode */
	public static final String CONFIG_NAME_CHAIN_DX = "chaindx";
	/** 省网卡相关配置--configCode */
	public static final String CONFIG_NAME_SW_CARD = "swCard";

	/** 省网卡相关配置--configCode --双卡模式*/
	public static final String CONFIG_NAME_SW_CARD_TWO = "swCardTwo";

	/** 省网卡相关配置--configCode --三卡模式*/
	public static final String CONFIG_NAME_SW_CARD_THREE = "swCardThree";

	/** 建行生活缴费相关配置 */
	public static final String CONFIG_NAME_CCB_LIFE_APP = "ccbLifeApp";

	/** 信号相关配置--configCode */
	public static final String CONFIG_NAME_SIGNAL = "signal";
	/** wxny相关配置--configCode */
	public static final String CONFIG_NAME_WXNY = "wxny";
	/** 超星CAS相关配置--configCode */
	public static final String CONFIG_NAME_CHAOXING_APP = "chaoxingCasApp";
	/** wmxy相关配置--configCode */
	public static final String CONFIG_NAME_WMXY = "wmxy";
	/** 授权登录相关配置--configCode */
	public static final String CONFIG_NAME_OAUTH = "oauth";
	/** yb相关配置--configCode */
	public static final String CONFIG_NAME_YB = "yb";
	/** 建行相关配置--configCode */
	public static final String CONFIG_NAME_CCB = "ccb";
	/** jrxy相关配置--configCode */
	public static final String CONFIG_NAME_JRXY = "jrxy";

	/** SuperApp相关配置--configCode */
	public static final String CONFIG_NAME_SUPER_APP = "superApp";
	/** CAS相关配置--configCode */
	public static final String CONFIG_NAME_SW_CAS = "swCas";
	/** Jasig CAS--configCode */
	public static final String CONFIG_NAME_JASIGCAS = "jasigCas";
	/** 联意CAS--configCode */
	public static final String CONFIG_NAME_LIAN_YI_CAS = "lian_yi_cas";
	/** 正方CAS--configCode */
	public static final String CONFIG_NAME_ZHENG_FANG_CAS = "zheng_fang_cas";
	/** CIP应用相关配置 */
	public static final String CONFIG_NAME_CIP_OA = "cip_app";


	/** 钉钉--configCode */
	public static final String CONFIG_NAME_DING_DING = "ding_ding";
	/** zhongzhi相关配置--configCode */
	public static final String CONFIG_NAME_ZHONGZHI = "zhongzhi";
	/** 微信小程序--configCode */
	public static final String CONFIG_NAME_WECHAT_APPLET = "wechat_applet";
	/** 人脸识别认证--configCode */
	public static final String CONFIG_NAME_AI_FACE = "ai_face";

	/** ice相关配置--configCode */
	public static final String CONFIG_NAME_ICE = "ice";

	/** 智慧校园相关配置*/
	public static final String CONFIG_NAME_YSXX_SMART_CAMPUS = "smartCampus";

	/** 数据资源中心相关配置*/
	public static final String CONFIG_NAME_SW_DATAASSETS = "swDataassets";

	/** 微校相关配置--configCode */
	public static final String CONFIG_NAME_WEI_XIAO = "weixiao";

    /** 华腾CAS相关配置--configCode */
    public static final String CONFIG_NAME_HUA_TENG_CAS = "hua_teng_cas";

	/** XJ_GREATDATA相关配置--configCode */
	public static final String CONFIG_NAME_XJ_GREATDATA = "xjgreatData";

	/** 统一的跳转及错误信息提示URL **/
	public static final String ERROR_URL_FORMAT = "pages/general/login/error?title={}&text={}";

	/**sudi CAS*/
	public static final String CONFIG_NAME_SUDI_CAS = "sudi_cas";

	/**hnzyjsxy配置*/
	public static final String CONFIG_NAME_HNZYJSXY = "hnzyjsxy";

	/**
	 * sxsf相关配置
	 */
	public static final String CONFIG_NAME_SXSF = "sxsf";

	/**
	 * 公众号配置
	 */
	String CONFIG_NAME_WECHAT_MP = "wechat_mp";
	/**
	 * xnnu oauth2
	 */
	String CONFIG_NAME_XNNU_OAUTH = "xnnu_oauth";

	/**
	 * shdz oauth相关配置
	 */
	public static final String CONFIG_NAME_SHDZ_OAUTH = "shdz_oauth";

	/**
	 * ncwl oauth相关配置
	 */
	public static final String CONFIG_NAME_NCWL_OAUTH = "ncwl_oauth";

}
