package com.drarara.smtp.service;

/**
 * 邮件发送服务(SMTP，服务器为 spring.mail.*)
 */
public interface MailSMTPSenderService {

	/**
	 * 发送一封邮件，所有收件人在同一封邮件里
	 *
	 * @param to      收件人，多个以 , 或 ; 分隔
	 * @param subject 主题
	 * @param text    正文(HTML)
	 * @return 是否发送成功
	 */
	boolean sendMail(String to, String subject, String text);

	/**
	 * 给每个收件人各发一封邮件
	 *
	 * @param to      收件人，多个以 , 或 ; 分隔
	 * @param subject 主题
	 * @param text    正文(HTML)
	 * @return 是否全部发送成功(部分失败时其余的已经发出)
	 */
	boolean sendMailBatch(String to, String subject, String text);
}
