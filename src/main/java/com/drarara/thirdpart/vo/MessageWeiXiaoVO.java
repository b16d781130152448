/*
 * Adds the same two string fields to MessageGzh, with Lombok accessors and an equals/hashCode that
 * also compares the inherited fields.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageGzh;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title:MessageWeiXiaoVO.java</p>
 *
 * 微校消息记录表视图实体类
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel(value = "MessageWeiXiaoVO对象", description = "微校消息记录表")
public class MessageWeiXiaoVO extends MessageGzh {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;

	/**
	 * Set independently of any inherited status value; this class never fills it.
	 */
	@ApiModelProperty(value = "消息发送状态")
	private String sendStatusName;
}
