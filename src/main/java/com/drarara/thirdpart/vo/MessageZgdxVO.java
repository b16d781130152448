/*
 * Extends the message record entity with two view fields, a quick-search keyword and a send-status
 * display name, and no teacher name.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageZgdx;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageQywxVO对象", description = "中国电信消息记录表")
public class MessageZgdxVO extends MessageZgdx {
	private static final long serialVersionUID = 1L;
	/**
	 * 快捷查询关键字
	 */
	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;
	@ApiModelProperty(value = "消息发送状态")
	private String sendStatusName;
}
