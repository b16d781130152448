/*
 * One row per WeChat Work app: agentId is the cache key in WxCpConfiguration, and corpId, secret,
 * token and aesKey go into the built service's config. Only rows with enabled = 1 are found by the
 * agentId lookup and by the default-service query.
 */
package com.drarara.wechat.cp.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springblade.core.mp.basic.TenantBasicEntity;

/**
 * 企业微信应用配置
 * 一行对应企业微信的一个自建应用（agentId），WxCpConfiguration 按行构建 WxCpService。
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_cp_config")
@ApiModel(value = "CpConfig对象", description = "企业微信应用配置表")
public class CpConfig extends TenantBasicEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * 企业ID（corpId）
	 */
	@ApiModelProperty(value = "企业ID")
	private String corpId;

	/**
	 * 应用ID（agentId）
	 */
	@ApiModelProperty(value = "应用ID")
	private Integer agentId;

	/**
	 * 应用Secret
	 */
	@ApiModelProperty(value = "应用Secret")
	private String secret;

	/**
	 * 接收消息的Token
	 */
	@ApiModelProperty(value = "Token")
	private String token;

	/**
	 * 接收消息的EncodingAESKey
	 */
	@ApiModelProperty(value = "EncodingAESKey")
	private String aesKey;

	/**
	 * 本服务对外的域名，网页授权回调地址以它开头
	 */
	@ApiModelProperty(value = "回调域名")
	private String url;

	/**
	 * 是否启用：1 启用，0 停用
	 */
	@ApiModelProperty(value = "是否启用")
	private Integer enabled;

}
