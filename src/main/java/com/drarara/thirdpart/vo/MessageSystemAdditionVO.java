/*
 * Adds a source-type array and creation start and end times to the inherited system message
 * fields; equality and hash code also cover the parent's fields.
 */
package com.drarara.thirdpart.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统消息记录表 视图对象 MessageSystemAdditionVO
 */
@ApiModel(value = "MessageSystemAdditionVO对象", description = "系统消息记录表")
@Data
@EqualsAndHashCode(callSuper = true)
public class MessageSystemAdditionVO extends MessageSystemVO {

	private static final long serialVersionUID = 1L;

	/**
	 * 消息来源
	 */
	@ApiModelProperty("消息来源数组")
	private String[] sourceTypeArr;
	/**
	 * Times are kept as plain strings, so this class neither parses nor checks their format.
	 */
	private String createStartTime;
	private String createEndTime;
}
