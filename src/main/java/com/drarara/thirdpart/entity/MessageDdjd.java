package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ddjd（微信小程序）消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_ddjd")
@ApiModel(value = "MessageDdjd对象", description = "ddjd消息记录表")
public class MessageDdjd extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * 微信openId
	 * 接收人在参数 wxapp_id 对应应用下的 openId，未绑定时为空
	 */
	@ApiModelProperty(value = "微信openId")
	private String openId;

}
