package com.drarara.thirdpart.constant;

/**
 * 定义消息服务关键字
 */
public interface ConstantMessage {

    //消息渠道认证key
    /**
     * sys系统消息
     */
    String MESSAGE_NAME_SYS = "sys";

    /**
     * wxgzh微信公众号消息
     */
    String MESSAGE_NAME_GZH = "wxgzh";

    /**
     * qywx企业微信消息
     */
    String MESSAGE_NAME_QYWX = "qywx";




    /**
     *  各学校平台消息(v5消息推送）
     */
    String MESSAGE_NAME_PLATFORM_V5="platform_v5";
    /**
     *  v6消息推送平台
     */
    String MESSAGE_NAME_PLATFORM_V6="platform_v6";

    /**
     *  微密校园消息平台
     */
    String MESSAGE_NAME_WMXY="wmxy";

    /**
     *  钉钉推送平台
     */
    String MESSAGE_NAME_DING_DING="ding_ding";

    /**
     *  微校消息转发
     */
    String MESSAGE_NAME_WEI_XIAO = "weixiao";

    /**
     * 苏迪推送平台
     */
    String MESSAGE_NAME_SUDY = "sudy";


    /**
     * 短信
     */
    String MESSAGE_NAME_DUANXIN = "duanxin";
    /**
     * 中国电信短信通道
     */
    String MESSAGE_NAME_ZGDX = "zgdx";

    /**
     * ddjd
     */
    String MESSAGE_NAME_DDJD = "ddjd";

    //消息发送状态
    /**
     * 等待
     */
    String MESSAGE_SEND_STATUS_WAIT = "0";
    /**
     * 发送成功
     */
    String MESSAGE_SEND_STATUS_SUCCESS = "1";
    /**
     * 发送失败
     */
    String MESSAGE_SEND_STATUS_FAIL = "2";
    /**
     * 待同步
     */
    String MESSAGE_SEND_STATUS_ASYNCH = "3";

    /**
     * 处理状态0：未处理
     */

    String MESSAGE_PROCESS_STATE_WAIT = "0";

    /**
     * 处理状态1：成功
     */

    String MESSAGE_PROCESS_STATE_SUCCESS = "1";

    /**
     * 处理状态2：部分成功
     */
    String MESSAGE_PROCESS_STATE_PARTLY = "2";


    //表示状态
    /**
     * 是
     */
    String YES = "1";

    /**
     * 否
     */
    String NO = "0";

}
