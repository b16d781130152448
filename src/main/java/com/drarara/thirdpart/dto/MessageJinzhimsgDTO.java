/*
 * Request body for a Jinzhi message; Lombok generates accessors, and callSuper=true makes equals
 * and hashCode include the inherited MessageJinzhimsg fields.
 */
package com.drarara.thirdpart.dto;

import com.drarara.thirdpart.entity.MessageJinzhimsg;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 金智消息数据传输对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MessageJinzhimsgDTO extends MessageJinzhimsg {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "调用接口的学校对应的学校Id")
	private String schoolCode;
	private String sign;

	private String appId;

	private String senderId;

	private String senderName;

	private String mailSender;

	private String mailSenderPw;

	private String subject;

	private String content;

	private String pcUrl;

	private String mobileUrl;

	private String urlDesc;

	private String sendType;

	/**
	 * A boxed Integer, so it can be null when the caller leaves it unset.
	 */
	private Integer sendNow;

	private String sendTime;

	private String tagId;

	private String attachments;

	/**
	 * A nested list of receiver DTOs; nothing here checks it for null or empty.
	 */
	private List<MessageReceiversJinzhimsgDTO> receivers;

	private String wxSendType;

}
