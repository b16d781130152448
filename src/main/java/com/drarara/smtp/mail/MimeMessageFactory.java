/*
 * Turns one Mail into a ready-to-send MimeMessage.
 */
package com.drarara.smtp.mail;

import javax.mail.internet.MimeMessage;

public interface MimeMessageFactory {
	MimeMessage create(Mail mail);
}
