package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 完美校园消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_wmxy")
@ApiModel(value = "MessageWmxy对象", description = "完美校园消息记录表")
public class MessageWmxy extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
