/*
 * Inbox record of one message a follower sent to an official account, stored with the account's
 * appId, the follower's openId and nickname, the message type and the content.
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
 * 微信公众号 - 消息记录收件箱（粉丝发来的消息）
 */
@Data
@TableName("thirdpart_wx_fans_msg")
@ApiModel(value = "WxFansMsg对象", description = "微信公众号消息记录收件箱")
public class WxFansMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Auto-increment id; reply rows point to it through fansMsgId.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Integer id;

	@ApiModelProperty(value = "公众号appId")
	private String appId;

	/**
	 * Together with appId, this identifies who a reply goes to.
	 */
	@ApiModelProperty(value = "粉丝openId")
	private String openId;

	@ApiModelProperty(value = "粉丝昵称")
	private String nickName;

	@ApiModelProperty(value = "消息类型")
	private String msgType;

	@ApiModelProperty(value = "消息内容")
	private String content;

	@ApiModelProperty(value = "租户ID")
	private String tenantId;

	@ApiModelProperty(value = "创建时间")
	private Date createTime;

	/**
	 * Rows marked with this flag are hidden from MyBatis-Plus queries.
	 */
	@TableLogic
	@ApiModelProperty(value = "是否已删除")
	private Integer isDeleted;
}
