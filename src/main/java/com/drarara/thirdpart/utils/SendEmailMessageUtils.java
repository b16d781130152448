package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * 邮件消息通道的发送工具类：按消息配置(email 通道: HOST, PORT, FORM, USER, PASS)直接连 SMTP 服务器发送一封邮件。
 */
public class SendEmailMessageUtils {

	/** content that holds an HTML tag goes out as HTML, anything else as plain text */
	private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z][^>]*>");

	private SendEmailMessageUtils() {
	}

	/**
	 * 发送邮件
	 *
	 * @param host    SMTP 服务器
	 * @param port    SMTP 端口
	 * @param from    发件人地址
	 * @param user    SMTP 登录用户
	 * @param pass    SMTP 登录密码(授权码)
	 * @param to      收件人地址，多个以 , 或 ; 分隔
	 * @param title   邮件主题
	 * @param content 邮件内容
	 * @param ssl     true 时直接以 SSL 连接(如 465 端口)；false 时明文连接，服务器支持 STARTTLS 时升级
	 * @return 已发送邮件的 Message-ID(非空即成功)
	 * @throws MessagingException 地址不合法
	 * @throws org.springframework.mail.MailException 连接、登录或投递失败
	 */
	public static String sendEmail(String host, Integer port, String from, String user, String pass, String to,
								   String title, String content, boolean ssl) throws MessagingException {
		JavaMailSenderImpl sender = new JavaMailSenderImpl();
		sender.setHost(host);
		if (port != null) {
			sender.setPort(port);
		}
		sender.setUsername(user);
		sender.setPassword(pass);
		sender.setDefaultEncoding(StandardCharsets.UTF_8.name());
		Properties props = new Properties();
		props.put("mail.smtp.auth", String.valueOf(StrUtil.isNotBlank(user)));
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "30000");
		props.put("mail.smtp.writetimeout", "30000");
		if (ssl) {
			props.put("mail.smtp.ssl.enable", "true");
		} else {
			props.put("mail.smtp.starttls.enable", "true");
		}
		sender.setJavaMailProperties(props);

		InternetAddress[] recipients = InternetAddress.parse(StrUtil.nullToEmpty(to).replace(';', ','), true);
		if (recipients.length == 0) {
			throw new AddressException("No recipient address", to);
		}
		for (InternetAddress recipient : recipients) {
			recipient.validate();
		}
		MimeMessage mimeMessage = sender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, false, StandardCharsets.UTF_8.name());
		helper.setFrom(from);
		helper.setTo(recipients);
		helper.setSubject(title);
		helper.setText(content, content != null && HTML_TAG.matcher(content).find());
		sender.send(mimeMessage);
		String messageId = mimeMessage.getMessageID();
		return StrUtil.isNotBlank(messageId) ? messageId : "sent";
	}
}
