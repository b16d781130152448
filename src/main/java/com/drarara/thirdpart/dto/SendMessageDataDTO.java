/*
 * Serializable message payload with a title, handling key, cover image, attachment URLs, template
 * variable values and mobile and PC links; Lombok @Data generates the accessors.
 */
package com.drarara.thirdpart.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * @Description: 消息对象
 */
@ApiModel(value = "消息对象", description = "消息对象")
@Data
public class SendMessageDataDTO implements Serializable {
	/**
	 * An explicit id stops Java serialization from computing one from the class structure, so
	 * adding a field does not change it.
	 */
	private static final long serialVersionUID = 1L;

	/**消息标题*/
	@ApiModelProperty(value = "消息标题")
	private String title;

	/**处理字段*/
	@ApiModelProperty(value = "处理字段")
	private String handleKey;

	/**封面图URL*/
	@ApiModelProperty(value = "封面图URL")
	private String coverImageUrl;

	/**附件url,多附件英文逗号分隔*/
	@ApiModelProperty(value = "附件url,多附件英文逗号分隔")
	private String filesUrl;

	/**消息类型模板定义的变量&值*/
	@ApiModelProperty(value = "消息类型模板定义的变量&值")
	private Object paramValueJson;

	/**移动端跳转链接*/
	@ApiModelProperty(value = "移动端跳转链接")
	private String mobileUrl;

	/**pc端跳转链接*/
	@ApiModelProperty(value = "pc端跳转链接")
	private String url;
}
