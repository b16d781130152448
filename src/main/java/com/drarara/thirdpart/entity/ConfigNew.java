/*
 * Maps one row of THIRDPART_CONFIG_NEW to a MyBatis-Plus entity. Tenant and basic columns come
 * from TenantBasicEntity, and Lombok generates accessors plus an equals and hashCode that include
 * the parent's fields.
 */
package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springblade.core.mp.basic.TenantBasicEntity;

/**
 * 配置管理
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("THIRDPART_CONFIG_NEW")
@ApiModel(value = "ConfigNew对象", description = "第三方对接配置表")
public class ConfigNew extends TenantBasicEntity {
	/**
	 * A fixed value keeps Java from deriving one from the class shape. Every column below is a
	 * String, including the JSON content and the enable switch, so any parsing or flag check
	 * happens outside this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	* 配置编码
	*/
	@ApiModelProperty(value = "配置编码")
	@TableField(value = "CONFIG_CODE")
	private String configCode;
	/**
	* 配置名称
	*/
	@ApiModelProperty(value = "配置名称")
	@TableField(value = "CONFIG_NAME")
	private String configName;
	/**
	* 配置内容（json）
	*/
	@ApiModelProperty(value = "配置内容（json）")
	@TableField(value = "CONFIG_CONTEXT")
	private String configContext;
	/**
	* 配置说明
	*/
	@ApiModelProperty(value = "配置说明")
	@TableField(value = "CONFIG_EXPLAIN")
	private String configExplain;
	/**
	* 配置开关
	*/
	@ApiModelProperty(value = "配置开关")
	@TableField(value = "CONFIG_ENABLE")
	private String configEnable;
	/**
	* 备注
	*/
	@ApiModelProperty(value = "备注")
	@TableField(value = "REMARK")
	private String remark;


}
