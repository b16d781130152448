/*
 * Sends Mail objects given as varargs or as a collection.
 */
package com.drarara.smtp.mail;

import java.util.Collection;

public interface MailSender {
	void send(Mail ... mail);
	void send(Collection<Mail> mails);
}
