/*
 * Adds view-only fields to the received message record: a search keyword, readable handling and
 * process state names, the service targets as an array with a display name, and separate address
 * keys for mobile and PC clients.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageReception;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 接收消息记录表视图实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageReceptionVO对象", description = "接收消息记录表")
public class MessageReceptionVO extends MessageReception {
	private static final long serialVersionUID = 1L;
	@ApiModelProperty("快捷查询关键字")
	private String queryKey;
	@ApiModelProperty("是否处理")
	private String isHandleName;
	@ApiModelProperty("处理状态")
	private String processStateName;
	/**
	 * Holds the service targets as a list, while sendTypeName holds their readable text, so a view
	 * can carry both forms.
	 */
	@ApiModelProperty("服务对象")
	private String[] sendTypeArray;
	@ApiModelProperty("服务对象名称")
	private String sendTypeName;
	@ApiModelProperty("移动端地址key")
	private String addrKeyAPP;
	@ApiModelProperty("PC端地址key")
	private String addrKeyPC;

}
