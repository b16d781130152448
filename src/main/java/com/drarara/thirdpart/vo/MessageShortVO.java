/*
 * Extends the short-message record entity with two extra string fields, a query keyword and a
 * status name; Lombok generates their accessors and an equals/hashCode that also covers inherited
 * fields.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageShort;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title:MessageShortVO.java</p>
 *
 * 短信消息记录表视图实体类
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel(value = "MessageShortVO对象", description = "短信消息记录表")
public class MessageShortVO extends MessageShort {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;

	/**
	 * Plain text kept beside the inherited record fields; nothing here derives it from them.
	 */
	@ApiModelProperty(value = "消息状态")
	private String sendStatusName;
}
