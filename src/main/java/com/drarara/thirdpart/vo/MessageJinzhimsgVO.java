/*
 * View object for a system message record that inherits every MessageJinzhimsg field and adds only
 * a quick-search keyword; because callSuper is true, equality also compares the inherited fields.
 */
package com.drarara.thirdpart.vo;

import com.drarara.thirdpart.entity.MessageJinzhimsg;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统消息记录表视图实体类
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "MessageJinzhimsgVO对象", description = "系统消息记录表")
public class MessageJinzhimsgVO extends MessageJinzhimsg {
	private static final long serialVersionUID = 1L;

	/**
	 * 快捷查询关键字
	 */
	@ApiModelProperty(value = "快捷查询关键字")
	private String queryKey;

}
