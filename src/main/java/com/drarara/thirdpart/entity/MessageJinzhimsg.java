package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 金智消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_jinzhimsg")
@ApiModel(value = "MessageJinzhimsg对象", description = "金智消息记录表")
public class MessageJinzhimsg extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
