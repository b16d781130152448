package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 中国电信消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_zgdx")
@ApiModel(value = "MessageZgdx对象", description = "中国电信消息记录表")
public class MessageZgdx extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
