package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 企业微信消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_qywx")
@ApiModel(value = "MessageQywx对象", description = "企业微信消息记录表")
public class MessageQywx extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
