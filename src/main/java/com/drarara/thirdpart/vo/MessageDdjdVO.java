/*
 * Extends the message record entity with view-only fields: a quick-search keyword, a send-status
 * display name and a teacher name.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageDdjd;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageDdjdVO对象", description = "消息记录表")
public class MessageDdjdVO extends MessageDdjd {
	private static final long serialVersionUID = 1L;
	/**
	 * 快捷查询关键字
	 */
	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;
	@ApiModelProperty(value = "消息发送状态")
	private String sendStatusName;
	@ApiModelProperty(value = "教师姓名")
	private String teacherName;
}
