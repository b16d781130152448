/*
 * Sends HTML mail through MailSender. The recipient string is split and deduplicated, Mail objects
 * are built with the configured sender, and the whole list goes to MailSender in one send call.
 * sendMail puts every recipient into one mail, while sendMailBatch builds one mail per recipient.
 * Failures are logged and reported as false rather than thrown.
 */
package com.drarara.smtp.service.impl;

import cn.hutool.core.util.StrUtil;

import com.drarara.smtp.mail.Mail;
import com.drarara.smtp.mail.MailSender;
import com.drarara.smtp.mail.MailSenderException;
import com.drarara.smtp.service.MailSMTPSenderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 邮件发送服务：经 {@link MailSender}(DefaultMailSender，用 spring.mail.* 配出的 JavaMailSender)发送。
 * 发件人取 spring.mail.from，未配置时取 spring.mail.username。
 */
@Service
public class MailSMTPSenderServiceImpl implements MailSMTPSenderService {
	private static final Logger log = LoggerFactory.getLogger(MailSMTPSenderServiceImpl.class);

	private final MailSender mailSender;

	private final String from;

	/**
	 * The sender falls back from spring.mail.from to spring.mail.username, and then to an empty
	 * string.
	 */
	public MailSMTPSenderServiceImpl(MailSender mailSender,
									 @Value("${spring.mail.from:${spring.mail.username:}}") String from) {
		this.mailSender = mailSender;
		// Surrounding blanks are trimmed and an empty result becomes null, so "  " gives a null
		// sender.
		this.from = StrUtil.emptyToNull(StrUtil.trim(from));
	}

	@Override
	public boolean sendMail(String to, String subject, String text) {
		List<String> recipients = recipients(to);
		if (recipients.isEmpty()) {
			return false;
		}
		return send(Collections.singletonList(mail(recipients, subject, text)));
	}

	@Override
	public boolean sendMailBatch(String to, String subject, String text) {
		List<Mail> mails = new ArrayList<>();
		for (String recipient : recipients(to)) {
			mails.add(mail(Collections.singletonList(recipient), subject, text));
		}
		if (mails.isEmpty()) {
			return false;
		}
		return send(mails);
	}

	private boolean send(List<Mail> mails) {
		try {
			mailSender.send(mails);
			return true;
		} catch (MailSenderException e) {
			// When there are no per-mail entries, the whole exception is logged, because the loop
			// below would log nothing.
			if (e.getFailedMessages().isEmpty()) {
				log.error("邮件发送失败", e);
			}
			for (Map.Entry<Mail, Exception> failed : e.getFailedMessages().entrySet()) {
				log.error("邮件发送失败 to={}: {}", failed.getKey() == null ? null : failed.getKey().getTo(), failed.getValue().getMessage());
			}
			return false;
		} catch (RuntimeException e) {
			// an address that cannot be parsed fails while the message is built
			log.error("邮件发送失败", e);
			return false;
		}
	}

	private Mail mail(List<String> to, String subject, String text) {
		Mail mail = new Mail();
		mail.setFrom(from);
		mail.setTo(new ArrayList<>(to));
		mail.setSubject(subject);
		mail.setText(text);
		return mail;
	}

	/** the addresses in to, split at , and ;, blanks and repeats dropped */
	private static List<String> recipients(String to) {
		LinkedHashSet<String> recipients = new LinkedHashSet<>(StrUtil.splitTrim(StrUtil.nullToEmpty(to).replace(';', ','), ','));
		return new ArrayList<>(recipients);
	}
}
