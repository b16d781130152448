/*
 * View type for WeChat Work app config; it adds no fields, so it carries exactly the entity's
 * columns.
 */
package com.drarara.wechat.cp.vo;

import com.drarara.wechat.cp.entity.CpConfig;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 企业微信应用配置视图
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "CpConfigVO对象", description = "企业微信应用配置表")
public class CpConfigVO extends CpConfig {

	private static final long serialVersionUID = 1L;

}
