/*
 * Adds a quick search keyword and a readable send status to the campus message record for API
 * views.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageWmxy;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 完美校园消息记录表视图实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageWmxyVO对象", description = "完美校园消息记录表")
public class MessageWmxyVO extends MessageWmxy {
	private static final long serialVersionUID = 1L;
	@ApiModelProperty("快捷查询关键字")
	private String queryKey;
	/**
	 * Lombok equality compares this field together with the inherited record fields, because
	 * callSuper is set.
	 */
	@ApiModelProperty("消息发送状态")
	private String sendStatusName;
}
