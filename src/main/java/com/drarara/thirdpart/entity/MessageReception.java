package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springblade.core.mp.basic.TenantBasicEntity;

/**
 * 接收消息记录（消息中心收到的原始消息，处理后按 sendType 分发到各渠道分发表）
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_reception")
@ApiModel(value = "MessageReception对象", description = "接收消息记录表")
public class MessageReception extends TenantBasicEntity {
	/**
	 * addrKeyAPP/addrKeyPC and sendTypeArray are request-only fields of MessageReceptionVO; they
	 * are resolved into mobileUrl, url and sendType before a row is stored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 消息来源名称
	 * 分发时写入各渠道表的 source
	 */
	@ApiModelProperty(value = "消息来源名称")
	private String name;

	/**
	 * 消息标题
	 */
	@ApiModelProperty(value = "消息标题")
	private String title;

	/**
	 * 消息内容
	 */
	@ApiModelProperty(value = "消息内容")
	private String content;

	/**
	 * 移动端跳转地址
	 */
	@ApiModelProperty(value = "移动端跳转地址")
	private String mobileUrl;

	/**
	 * PC端跳转地址
	 */
	@ApiModelProperty(value = "PC端跳转地址")
	private String url;

	/**
	 * 接收人学号/工号
	 * 多个用英文逗号分隔，长度须小于 2000
	 */
	@ApiModelProperty(value = "接收人学号/工号")
	private String personNo;

	/**
	 * 接收班级id
	 * personNo 为空时按班级查询学生学号
	 */
	@ApiModelProperty(value = "接收班级id")
	private String classId;

	/**
	 * 接收单位id
	 * 暂未处理
	 */
	@ApiModelProperty(value = "接收单位id")
	private String orgId;

	/**
	 * 接收角色id
	 * 暂未处理
	 */
	@ApiModelProperty(value = "接收角色id")
	private String roleId;

	/**
	 * 服务对象（消息类型）
	 * 消息配置编码，小写，多个用英文逗号分隔，如 wmxy,sys；为空时取全部已开启的消息类型
	 */
	@ApiModelProperty(value = "服务对象（消息类型）")
	private String sendType;

	/**
	 * 是否处理
	 * 字典 yes_no：0 未处理，1 已处理
	 */
	@ApiModelProperty(value = "是否处理")
	private String isHandle;

	/**
	 * 处理状态
	 * 字典 thirdpart_message_process_state：0 未处理，1 全部成功，2 部分成功
	 */
	@ApiModelProperty(value = "处理状态")
	private String processState;

}
