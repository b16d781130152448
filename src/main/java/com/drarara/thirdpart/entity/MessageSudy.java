package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * sudy消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_sudy")
@ApiModel(value = "MessageSudy对象", description = "sudy消息记录表")
public class MessageSudy extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
