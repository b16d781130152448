package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 短信消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_short")
@ApiModel(value = "MessageShort对象", description = "短信消息记录表")
public class MessageShort extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
