/*
 * Names the message channels, Aliyun SMS template keys, send-status codes and processing-state
 * codes. The status and state codes are small numeric strings that overlap. "1" means success in
 * both groups, but "2" means failed for send status and partly successful for process state. So a
 * value must be read against the field it came from.
 */
package com.drarara.thirdpart.constant;

/**
 * @description: 消息分发渠道配置常量
 */
public interface ConstantMessage {

	/** 系统消息以及短信、邮箱消息等 */
	public static final String MESSAGE_NAME_SYS = "sys";
	/** 微信公众号消息 */
	public static final String MESSAGE_NAME_GZH = "wxgzh";
	/** 企业微信消息 */
	public static final String MESSAGE_NAME_QYWX = "qywx";
	/** 统一消息平台V5 */
	public static final String MESSAGE_NAME_PLATFORM_V5 = "platform_v5";
	/** 统一消息平台V6 */
	public static final String MESSAGE_NAME_PLATFORM_V6 = "platform_v6";
	/** wmxy消息 */
	public static final String MESSAGE_NAME_WMXY = "wmxy";
	/** 钉钉消息 */
	public static final String MESSAGE_NAME_DING_DING = "ding_ding";

	/** 微校消息 */
	public static final String MESSAGE_NAME_WEI_XIAO = "weixiao";

	/** sudy相关消息 */
	public static final String MESSAGE_NAME_SUDY = "sudy";
	/** 短信 */
	public static final String MESSAGE_NAME_DUANXIN = "duanxin";
	/** 阿里云短信 */
	public static final String MESSAGE_NAME_ALIYUN_DUANXIN = "aliyun_duanxin";
	/** 中国电信 **/
	public static final String MESSAGE_NAME_ZGDX = "zgdx";
	/** ddjd短信 */
	public static final String MESSAGE_NAME_DDJD = "ddjd";
	/** 邮箱消息 */
	public static final String MESSAGE_NAME_EMAIL = "email";
	/** 金智消息 */
	public static final String MESSAGE_NAME_JINZHI = "jinzhi";
	/** sxsf相关短信 */
	public static final String MESSAGE_NAME_SXSF = "sxsfdx";

	/** 阿里云短信模板--验证码 */
	public static final String MESSAGE_NAME_ALIYUN_TEMPLATECODE = "templateCode";
	/** 阿里云短信模板--审批通过或者驳回 */
	public static final String MESSAGE_NAME_ALIYUN_TJTEMPLATECODE = "tjTemplateCode";
	/** 阿里云短信模板--催收 **/
	public static final String MESSAGE_NAME_ALIYUN_RECRODTEMPLATECODE = "recrodTemplateCode";

	/** 消息发送状态--发送中 */
	public static final String MESSAGE_SEND_STATUS_WAIT = "0";
	/** 消息发送状态--发送成功 */
	public static final String MESSAGE_SEND_STATUS_SUCCESS = "1";
	/** 消息发送状态--发送失败 */
	public static final String MESSAGE_SEND_STATUS_FAIL = "2";
	/** 消息发送状态--异步轮询发送失败 */
	public static final String MESSAGE_SEND_STATUS_ASYNCH = "3";

	/** 消息处理状态--未处理*/
	public static final String MESSAGE_PROCESS_STATE_WAIT = "0";
	/** 消息处理状态--全部成功*/
	public static final String MESSAGE_PROCESS_STATE_SUCCESS = "1";
	/** 消息处理状态--部分成功*/
	public static final String MESSAGE_PROCESS_STATE_PARTLY = "2";


	/**
	 * Repeats CommonConstants.YES and NO. A class that implements both interfaces and uses YES or
	 * NO unqualified fails to compile with an ambiguous reference, so qualify it with the
	 * interface name.
	 */
	public static final String YES        = "1";
	public static final String NO         = "0";

}
