/*
 * Extends the ConfigNew entity with two fields for display and search: a quick-query keyword and a
 * display name for the enable flag. Lombok's equals and hashCode compare these along with every
 * inherited field.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.ConfigNew;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 配置管理
 **/
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "ConfigNewVO对象", description = "第三方对接配置表")
public class ConfigNewVO extends ConfigNew {
	private static final long serialVersionUID = 1L;

	/**
	 * 快捷查询关键字
	 */
	@ApiModelProperty("快捷查询关键字")
	private String queryKey;
	/**
	 * 是否开启名称
	 */
	@ApiModelProperty("是否开启名称")
	private String configEnableName;



}
