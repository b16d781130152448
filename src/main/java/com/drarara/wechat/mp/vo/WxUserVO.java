/*
 * Adds the display fields of the paged binding view to the WxUser binding row.
 */
package com.drarara.wechat.mp.vo;

import com.drarara.wechat.mp.entity.WxUser;

import io.swagger.annotations.ApiModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 微信用户绑定视图
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "WxUserVO对象", description = "微信用户绑定")
public class WxUserVO extends WxUser {

	private static final long serialVersionUID = 1L;

	/**
	 * These names are display-only and sit beside the inherited binding columns.
	 */
	private String userName;

	private String realName;

	private String roleName;
}
