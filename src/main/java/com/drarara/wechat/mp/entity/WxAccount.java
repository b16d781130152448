/*
 * Official-account row: appId is the key for the service cache and the by-appId lookup, while
 * secret, token and aesKey go into the built service's config.
 */
package com.drarara.wechat.mp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 微信公众号账户
 * 一行对应一个公众号，WxMpConfiguration 按行构建 WxMpService。
 */
@Data
@TableName("thirdpart_wx_account")
@ApiModel(value = "WxAccount对象", description = "微信公众号账户")
public class WxAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id comes from the database auto-increment.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Integer id;

	@ApiModelProperty(value = "公众号名称")
	private String name;

	@ApiModelProperty(value = "公众号原始ID")
	private String account;

	@ApiModelProperty(value = "公众号appId")
	private String appId;

	@ApiModelProperty(value = "公众号appSecret")
	private String secret;

	@ApiModelProperty(value = "服务器配置的Token")
	private String token;

	@ApiModelProperty(value = "服务器配置的EncodingAESKey")
	private String aesKey;

	/**
	 * 本服务对外的域名，网页授权回调地址以它开头
	 */
	@ApiModelProperty(value = "回调域名")
	private String url;

	/**
	 * Set by generateQr to the URL of the permanent QR picture.
	 */
	@ApiModelProperty(value = "公众号二维码地址")
	private String qrUrl;

	@ApiModelProperty(value = "创建时间")
	private Date createTime;

	@ApiModelProperty(value = "修改时间")
	private Date updateTime;

	/**
	 * Deletes set this flag instead of removing the row, and MyBatis-Plus queries skip flagged
	 * rows, so initServices and the appId lookup ignore deleted accounts.
	 */
	@TableLogic
	@ApiModelProperty(value = "是否已删除")
	private Integer isDeleted;
}
