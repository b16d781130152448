/*
 * Binding between a WeChat openId under a given appId and a platform account and user id, written
 * when a visitor is created and removed on unbind.
 */
package com.drarara.wechat.mp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 微信用户绑定
 */
@Data
@TableName("thirdpart_wx_user")
@ApiModel(value = "WxUser对象", description = "微信用户绑定")
public class WxUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is serialised as a string so JavaScript clients keep long ids exact; ASSIGN_ID lets
	 * MyBatis-Plus fill the id on insert.
	 */
	@JsonSerialize(using = ToStringSerializer.class)
	@TableId(value = "id", type = IdType.ASSIGN_ID)
	private Long id;

	@ApiModelProperty(value = "公众号/小程序appId")
	private String appId;

	@ApiModelProperty(value = "openId")
	private String openId;

	@ApiModelProperty(value = "账号")
	private String account;

	/**
	 * Serialised as a string, in the same way as id.
	 */
	@ApiModelProperty(value = "平台用户id")
	@JsonSerialize(using = ToStringSerializer.class)
	private Long userId;

	@ApiModelProperty(value = "绑定时间")
	private Date createTime;

	/**
	 * unbind's remove sets this flag instead of deleting the row.
	 */
	@TableLogic
	@ApiModelProperty(value = "是否已删除")
	private Integer isDeleted;
}
