/*
 * View object for an email message record that inherits every MessageEmail field and adds a
 * quick-search keyword and a send-status display name; equality also compares the inherited
 * fields.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageEmail;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 邮箱消息记录表视图实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageEmailVO对象", description = "邮箱消息记录表")
public class MessageEmailVO extends MessageEmail {
	private static final long serialVersionUID = 1L;

	/**
	 * 快捷查询关键字
	 */
	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;
	@ApiModelProperty(value = "消息发送状态")
	private String  sendStatusName;
}
