package com.drarara.thirdpart.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springblade.core.mp.basic.TenantBasicEntity;

/**
 * 消息服务配置（消息中心各分发渠道的开关与参数）
 **/
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("thirdpart_message_config")
@ApiModel(value = "MessageConfig对象", description = "消息服务配置表")
public class MessageConfig extends TenantBasicEntity {
	/**
	 * enabled is a string flag ("1"/"0"), not a boolean; configContext holds the channel's settings
	 * as a JSON string, read by MessageConfigUtils.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 消息类型编码
	 * 字典 thirdpart_message_config_code，如 wmxy、ding_ding、wxgzh、qywx、platform_v6、sys，编码唯一
	 */
	@ApiModelProperty(value = "消息类型编码")
	private String code;

	/**
	 * 消息类型名称
	 * 保存时按编码从字典 thirdpart_message_config_code 取值
	 */
	@ApiModelProperty(value = "消息类型名称")
	private String name;

	/**
	 * 配置内容（json）
	 * 渠道参数，如 {"app_id":"..."}，MessageConfigUtils 按编码和键读取
	 */
	@ApiModelProperty(value = "配置内容（json）")
	private String configContext;

	/**
	 * 是否启用
	 * 字典 yes_no：1 启用，0 停用
	 */
	@ApiModelProperty(value = "是否启用")
	private String enabled;

	/**
	 * 备注
	 */
	@ApiModelProperty(value = "备注")
	private String remark;

}
