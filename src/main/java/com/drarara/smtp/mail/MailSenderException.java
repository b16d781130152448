/*
 * Unchecked exception mapping each failed Mail to the exception that caused its failure.
 */
package com.drarara.smtp.mail;

import java.util.Map;

/**
 * 邮件发送失败异常，记录各邮件对应的失败原因
 */
public class MailSenderException extends RuntimeException {
    private static final long serialVersionUID = -5216754593821925697L;

    /**
     * Being transient, the map is not serialized and reads back as null.
     */
    private final transient Map<Mail, Exception> failedMessages;


    public MailSenderException(Map<Mail, Exception> failedMessages) {
        this.failedMessages = failedMessages;
    }

    public Map<Mail, Exception> getFailedMessages() {
        return failedMessages;
    }
}
