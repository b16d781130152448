/*
 * Extends Spring's MimeMailMessage with a setFrom that takes a display name and a setText that
 * takes an HTML flag. Both delegate to the MimeMessageHelper and rethrow its checked exceptions as
 * MailParseException, as the parent's setters do.
 */
package com.drarara.smtp.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.mail.MailParseException;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MimeMailMessageExt extends MimeMailMessage {

    public MimeMailMessageExt(MimeMessageHelper mimeMessageHelper) {
        super(mimeMessageHelper);
    }

    public MimeMailMessageExt(MimeMessage mimeMessage) {
        super(mimeMessage);
    }

    /**
     * personal is the sender display name. An encoding failure for it is also rethrown as
     * MailParseException.
     */
    public void setFrom(String from, String personal) throws MailParseException {
        try {
            getMimeMessageHelper().setFrom(from, personal);
        } catch (MessagingException ex) {
            throw new MailParseException(ex);
        } catch (UnsupportedEncodingException ex) {
            throw new MailParseException(ex);
        }
    }

    /**
     * 设置邮件正文，html 为 true 时按 HTML 格式发送
     */
    public void setText(String text, boolean html) throws MailParseException {
        // With html true the helper sets the body's content type to HTML; with false it is plain
        // text.
        try {
            getMimeMessageHelper().setText(text, html);
        } catch (MessagingException ex) {
            throw new MailParseException(ex);
        }
    }
}
