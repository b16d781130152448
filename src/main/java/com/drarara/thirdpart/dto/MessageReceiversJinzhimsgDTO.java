package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 金智消息接收人
 * One entry of MessageJinzhimsgDTO.receivers.
 */
@Data
public class MessageReceiversJinzhimsgDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 接收人学号/工号
	 */
	@ApiModelProperty(value = "接收人学号/工号")
	private String userId;

}
