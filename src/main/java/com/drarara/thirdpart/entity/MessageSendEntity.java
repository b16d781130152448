package com.drarara.thirdpart.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springblade.core.mp.basic.TenantBasicEntity;

/**
 * 消息分发表公共字段
 * Every channel table holds one row per recipient of a received message, written by
 * MessageHandleUtils with sendStatus "0"; the channel's sendMessage() later sends the pending rows
 * and stores the result in sendStatus and remark.
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class MessageSendEntity extends TenantBasicEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * 消息来源
	 * 接收消息的来源名称（MessageReception.name）
	 */
	@ApiModelProperty(value = "消息来源")
	private String source;

	/**
	 * 消息标题
	 */
	@ApiModelProperty(value = "消息标题")
	private String title;

	/**
	 * 消息内容
	 */
	@ApiModelProperty(value = "消息内容")
	private String content;

	/**
	 * 移动端跳转地址
	 */
	@ApiModelProperty(value = "移动端跳转地址")
	private String mobileUrl;

	/**
	 * PC端跳转地址
	 */
	@ApiModelProperty(value = "PC端跳转地址")
	private String url;

	/**
	 * 接收人学号/工号
	 * 每行一个接收人
	 */
	@ApiModelProperty(value = "接收人学号/工号")
	private String personNo;

	/**
	 * 接收消息记录id
	 * 对应 thirdpart_message_reception.id
	 */
	@ApiModelProperty(value = "接收消息记录id")
	@JsonSerialize(using = ToStringSerializer.class)
	private Long receptionId;

	/**
	 * 消息发送状态
	 * 字典 thirdpart_message_send_status：0 待发送，1 发送成功，2 发送失败
	 */
	@ApiModelProperty(value = "消息发送状态")
	private String sendStatus;

	/**
	 * 备注
	 * 发送结果或失败原因
	 */
	@ApiModelProperty(value = "备注")
	private String remark;
}
