package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 邮箱消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_email")
@ApiModel(value = "MessageEmail对象", description = "邮箱消息记录表")
public class MessageEmail extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * 接收邮箱
	 */
	@ApiModelProperty(value = "接收邮箱")
	private String email;

}
