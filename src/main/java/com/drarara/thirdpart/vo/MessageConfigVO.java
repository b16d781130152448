/*
 * Extends MessageConfig with a quick-query keyword and a display string for the enabled flag.
 * Lombok generates accessors, toString, and an equals and hashCode that include the inherited
 * fields.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 消息配置详情
 *
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageConfigVO对象", description = "MessageConfigVO对象")
public class MessageConfigVO extends MessageConfig {
	private static final long serialVersionUID = 1L;


	@ApiModelProperty("快捷查询关键字")
	private String queryKey;

	@ApiModelProperty("是否启用")
	private String enabledName;
}
