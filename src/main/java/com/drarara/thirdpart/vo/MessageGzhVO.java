/*
 * Extends MessageGzh with a quick-query keyword and a display name for the send status, the same
 * two extra fields MessageDingTalkVO adds. Lombok's equals and hashCode include the inherited
 * fields as well.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageGzh;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 公众号消息记录表
 **/
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageGzhVO对象", description = "公众号消息记录表")
public class MessageGzhVO extends MessageGzh {
	private static final long serialVersionUID = 1L;

	/**
	 * 快捷查询关键字
	 */
	@ApiModelProperty("快捷查询关键字")
	private String queryKey;
	/**
	 * 消息发送状态
	 */
	@ApiModelProperty("消息发送状态")
	private String sendStatusName;


}
