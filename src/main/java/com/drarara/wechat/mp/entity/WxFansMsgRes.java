/*
 * Outbox record of a reply sent to a follower; it links back to the inbox message it answers and
 * stores the target appId, openId and reply text.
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
 * 微信公众号 - 消息记录发件箱（回复粉丝的消息）
 */
@Data
@TableName("thirdpart_wx_fans_msg_res")
@ApiModel(value = "WxFansMsgRes对象", description = "微信公众号消息记录发件箱")
public class WxFansMsgRes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id comes from the database auto-increment.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Integer id;

	/**
	 * 所回复的粉丝消息，对应 thirdpart_wx_fans_msg.id
	 */
	@ApiModelProperty(value = "粉丝消息id")
	private Integer fansMsgId;

	/**
	 * appId and openId name the account and the follower the reply goes to; by the service
	 * contract they can be given directly instead of through fansMsgId.
	 */
	@ApiModelProperty(value = "公众号appId")
	private String appId;

	@ApiModelProperty(value = "粉丝openId")
	private String openId;

	@ApiModelProperty(value = "回复内容")
	private String content;

	@ApiModelProperty(value = "创建时间")
	private Date createTime;

	/**
	 * Deletes set this flag, and queries then skip the row.
	 */
	@TableLogic
	@ApiModelProperty(value = "是否已删除")
	private Integer isDeleted;
}
