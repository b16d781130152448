/*
 * Defines message channel names, the codes for a message's send status and processing state, and
 * yes/no flags.
 */
package com.drarara.thirdpart.constant;

public interface ConstantMessage {

    /**
     * 消息类型
     */
    String MESSAGE_NAME_SYS = "sys";
    String MESSAGE_NAME_GZH = "wxgzh";
    String MESSAGE_NAME_QYWX = "qywx";
    String MESSAGE_NAME_PLATFORM_V5 = "platform_v5";
    String MESSAGE_NAME_PLATFORM_V6 = "platform_v6";
    String MESSAGE_NAME_WMXY = "wmxy";
    String MESSAGE_NAME_DING_DING = "ding_ding";
    String MESSAGE_NAME_WEI_XIAO = "weixiao";
    String MESSAGE_NAME_DUANXIN = "duanxin";

    /**
     * 发送状态
     */
    String MESSAGE_SEND_STATUS_WAIT = "0"; //未发送
    String MESSAGE_SEND_STATUS_SUCCESS = "1"; //发送状态：1 成功
    String MESSAGE_SEND_STATUS_FAIL = "2"; //发送状态2失败
    String MESSAGE_SEND_STATUS_ASYNCH = "3"; //消息实际异步发送时，发送状态暂时为设置为3 异步待执行发送

    /**
     * 消息处理状态
     */
    String MESSAGE_PROCESS_STATE_WAIT = "0"; //未执行发送
    String MESSAGE_PROCESS_STATE_SUCCESS = "1"; //消息执行完成：1是
    /**
     * Send status and process state both use the strings "0" to "2", so a code only has meaning
     * together with the field it came from.
     */
    String MESSAGE_PROCESS_STATE_PARTLY = "2"; //异步发送时，消息部分执行完成

    /**
     * 是否
     */
    String YES = "1";
    /**
     * These have the same values as CommonConstants.YES and NO but are declared separately.
     */
    String NO = "0";

}
