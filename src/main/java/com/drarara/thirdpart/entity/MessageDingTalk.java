package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 钉钉工作通知消息分发表
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_ding_talk")
@ApiModel(value = "MessageDingTalk对象", description = "钉钉工作通知消息记录表")
public class MessageDingTalk extends MessageSendEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * 钉钉用户id
	 * 接收人在钉钉中的 userid，钉钉中不存在时为空
	 */
	@ApiModelProperty(value = "钉钉用户id")
	private String dingTalkUserId;

	/**
	 * 钉钉发送任务id
	 * 工作通知发送后钉钉返回的 task_id，用于查询发送状态
	 */
	@ApiModelProperty(value = "钉钉发送任务id")
	private String taskId;

}
