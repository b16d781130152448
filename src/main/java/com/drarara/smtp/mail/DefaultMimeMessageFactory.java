/*
 * Creates a MimeMessage from a Mail using the JavaMailSender's own message factory. It copies only
 * the fields that are set and stamps the current time as the sent date.
 */
package com.drarara.smtp.mail;

import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.springblade.core.tool.utils.CollectionUtil;
import org.springframework.mail.javamail.JavaMailSender;

public class DefaultMimeMessageFactory implements MimeMessageFactory {

    private final JavaMailSender javaMailSender;

    public DefaultMimeMessageFactory(JavaMailSender javaMailSender) {
        this.javaMailSender = javaMailSender;
    }

    @Override
    public MimeMessage create(Mail mail) {
        // Wrapping the message gives access to the extended setFrom and setText overloads.
        MimeMailMessageExt mimeMailMessage = new MimeMailMessageExt(javaMailSender.createMimeMessage());
        copy(mail, mimeMailMessage);
        mimeMailMessage.setSentDate(new Date());
        return mimeMailMessage.getMimeMessage();
    }

    private void copy(Mail mail, MimeMailMessageExt target) {
        // The display name is used only when both address and name are present. With no address
        // the From header is left unset.
        if (mail.getFrom() != null && mail.getFromPersonal() != null) {
            target.setFrom(mail.getFrom(), mail.getFromPersonal());
        } else if (mail.getFrom() != null) {
            target.setFrom(mail.getFrom());
        }
        if (mail.getReplyTo()!=null){
            target.setReplyTo(mail.getReplyTo());
        }
        // Empty or null recipient lists are skipped, and non-empty ones are copied into an array
        // for the setter.
        if (CollectionUtil.isNotEmpty(mail.getTo())) {
            target.setTo(mail.getTo().toArray(new String[0]));
        }
        if (CollectionUtil.isNotEmpty(mail.getCc())) {
            target.setCc(mail.getCc().toArray(new String[0]));
        }
        if (CollectionUtil.isNotEmpty(mail.getBcc())) {
            target.setBcc(mail.getBcc().toArray(new String[0]));
        }
        if (mail.getSubject() != null) {
            target.setSubject(mail.getSubject());
        }
        if (mail.getText() != null) {
            // The body is always marked as HTML.
            target.setText(mail.getText(), true);
        }
    }
}
