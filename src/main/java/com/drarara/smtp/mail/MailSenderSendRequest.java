/*
 * Serializable request body for a mail send: recipients in one delimited string, plus subject and
 * HTML text, with Lombok generating accessors, equals and hashCode.
 */
package com.drarara.smtp.mail;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * 邮件发送请求
 */
@Data
@ApiModel(value = "MailSenderSendRequest对象", description = "邮件发送请求")
public class MailSenderSendRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	@ApiModelProperty(value = "收件人，多个以 , 或 ; 分隔", required = true)
	private String to;

	@ApiModelProperty(value = "邮件主题")
	private String subject;

	@ApiModelProperty(value = "邮件内容(HTML)")
	private String text;
}
