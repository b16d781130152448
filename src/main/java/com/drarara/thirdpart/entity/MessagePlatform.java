package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 门户（平台v6）消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_platform")
@ApiModel(value = "MessagePlatform对象", description = "门户v6消息记录表")
public class MessagePlatform extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
