/*
 * Adds a quick search keyword and a readable message status to the system message record for API
 * views.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageSystem;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统消息记录表视图实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageSystemVO对象", description = "系统消息记录表")
public class MessageSystemVO extends MessageSystem {
	private static final long serialVersionUID = 1L;
	@ApiModelProperty("快捷查询关键字")
	private String queryKey;
	/**
	 * Lombok equality compares this field together with the inherited record fields, because
	 * callSuper is set.
	 */
	@ApiModelProperty("消息状态")
	private String sendStatusName;
}
