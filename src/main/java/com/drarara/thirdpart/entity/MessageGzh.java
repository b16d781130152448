package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 微信公众号消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_gzh")
@ApiModel(value = "MessageGzh对象", description = "公众号消息记录表")
public class MessageGzh extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * 微信openId
	 * 接收人在公众号下的 openId，未绑定时为空
	 */
	@ApiModelProperty(value = "微信openId")
	private String openId;

}
