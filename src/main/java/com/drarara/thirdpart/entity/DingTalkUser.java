package com.drarara.thirdpart.entity;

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
 * 钉钉用户绑定
 */
@Data
@TableName("thirdpart_ding_talk_user")
@ApiModel(value = "DingTalkUser对象", description = "钉钉用户绑定")
public class DingTalkUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonSerialize(using = ToStringSerializer.class)
	@TableId(value = "id", type = IdType.ASSIGN_ID)
	private Long id;

	@ApiModelProperty(value = "钉钉应用agentId")
	private String agentId;

	@ApiModelProperty(value = "钉钉用户id")
	private String dingTalkUserId;

	@ApiModelProperty(value = "账号")
	private String account;

	@ApiModelProperty(value = "绑定时间")
	private Date createTime;

	@TableLogic
	@ApiModelProperty(value = "是否已删除")
	private Integer isDeleted;
}
