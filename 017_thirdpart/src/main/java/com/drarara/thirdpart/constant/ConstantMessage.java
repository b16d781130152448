/*
 * Message-module constants: channel names, send status codes, processing state codes and yes/no
 * flags, all held as short strings.
 */
package com.drarara.thirdpart.constant;

/**
 * 消息模块常量
 */
public interface ConstantMessage {
    /** 内部消息 */
    String MESSAGE_NAME_SYS = "sys";
    /** 微信公众号 */
    String MESSAGE_NAME_GZH = "wxgzh";
    /** 企业微信 */
    String MESSAGE_NAME_QYWX = "qywx";
    /** 平台v5 */
    String MESSAGE_NAME_PLATFORM_V5 = "platform_v5";
    /** 平台v6 */
    String MESSAGE_NAME_PLATFORM_V6 = "platform_v6";
    String MESSAGE_NAME_WMXY = "wmxy";
    /** 钉钉消息 */
    String MESSAGE_NAME_DING_DING = "ding_ding";
    /** 发送状态 */
    String MESSAGE_SEND_STATUS_WAIT = "0";
    /**
     * Send statuses run "0" wait, "1" success, "2" fail, "3" async; being strings, compare them
     * with equals, not ==.
     */
    String MESSAGE_SEND_STATUS_SUCCESS = "1";
    String MESSAGE_SEND_STATUS_FAIL = "2";
    String MESSAGE_SEND_STATUS_ASYNCH = "3";
    /** 处理状态 */
    String MESSAGE_PROCESS_STATE_WAIT = "0";
    /**
     * Process states reuse "0" and "1" from the send scale, so a stored "1" alone does not tell
     * which scale it belongs to.
     */
    String MESSAGE_PROCESS_STATE_SUCCESS = "1";
    String MESSAGE_PROCESS_STATE_PARTLY = "2";

    /** 是 */
    String YES = "1";
    /** 否 */
    String NO = "0";
}
