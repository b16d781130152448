package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 微校消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_wei_xiao")
@ApiModel(value = "MessageWeiXiao对象", description = "微校消息记录表")
public class MessageWeiXiao extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

}
