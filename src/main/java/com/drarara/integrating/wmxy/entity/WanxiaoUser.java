/*
 * Maps a thirdpart_wanxiao_user row that binds a campus-app openId to a local account; tenant and
 * base fields are inherited from TenantBasicEntity.
 */
package com.drarara.integrating.wmxy.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springblade.core.mp.basic.TenantBasicEntity;

/**
 * 完美校园账号表：完美校园 openId 绑定的本系统账号
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_wanxiao_user")
@ApiModel(value = "WanxiaoUser对象", description = "完美校园账号表")
public class WanxiaoUser extends TenantBasicEntity {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "完美校园openId")
	private String openId;

	@ApiModelProperty(value = "账号")
	private String account;
}
