package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统消息分发表（站内消息，也用于 MessageSystemAddition 查询）
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_system")
@ApiModel(value = "MessageSystem对象", description = "系统消息记录表")
public class MessageSystem extends MessageSendEntity {
	/**
	 * MessageHandleUtils writes one row per recipient with sendStatus "0". System messages are not
	 * pushed anywhere: the user reads them through /v1/api/message/sys, which sets sendStatus "1".
	 */
	private static final long serialVersionUID = 1L;

}
