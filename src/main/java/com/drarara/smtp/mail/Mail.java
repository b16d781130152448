package com.drarara.smtp.mail;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 一封待发送的邮件，由 {@link MimeMessageFactory} 转成 MimeMessage。
 * Equality is identity: {@link MailSenderException} keys its failures by the Mail object, so two
 * mails with the same fields stay two entries.
 */
@Getter
@Setter
@ToString
public class Mail {

	/** 发件人地址 */
	private String from;
	/** 发件人显示名，为空时只用地址 */
	private String fromPersonal;
	/** 回复地址 */
	private String replyTo;
	/** 收件人 */
	private List<String> to = new ArrayList<>();
	/** 抄送 */
	private List<String> cc = new ArrayList<>();
	/** 密送 */
	private List<String> bcc = new ArrayList<>();
	/** 主题 */
	private String subject;
	/** 正文(按 HTML 发送) */
	private String text;
}
