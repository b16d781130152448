/*
 * Builds a configured JavaMailSender from a JavaMailSenderConfig.
 */
package com.drarara.smtp.mail;

import org.springframework.mail.javamail.JavaMailSender;

public interface JavaMailSenderFactory {

    JavaMailSender create(JavaMailSenderConfig javaMailSenderConfig);
}
