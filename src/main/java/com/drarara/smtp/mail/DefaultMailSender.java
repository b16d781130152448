/*
 * Sends Mail objects by turning each into a MimeMessage through mimeMessageFactory and sending
 * them all in one JavaMailSender call. An IdentityHashMap keyed by message instance links each
 * message back to its Mail. When sending fails, the failed messages are mapped back to their Mail
 * and thrown together in one MailSenderException. The collection overload converts to an array and
 * delegates.
 */
package com.drarara.smtp.mail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.apache.commons.collections4.MapUtils;
import org.springblade.core.tool.utils.CollectionUtil;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

@Service
public class DefaultMailSender implements MailSender {

    /**
     * Used as the toMap merge function and only invoked if the factory returns the same
     * MimeMessage instance for two mails.
     */
    private static final BinaryOperator<Mail> MAP_MERGER = (first, second) -> {
        throw new IllegalStateException(String.format("Duplicate key %s", first));
    };
    private final JavaMailSender javaMailSender;
    /**
     * Defaults to a DefaultMimeMessageFactory built on the same JavaMailSender and can be replaced
     * through the setter.
     */
    private MimeMessageFactory mimeMessageFactory;

    public DefaultMailSender(JavaMailSender javaMailSender) {
        this.javaMailSender = javaMailSender;
        this.mimeMessageFactory = new DefaultMimeMessageFactory(javaMailSender);
    }

    @Override
    public void send(Mail... mails) {
        // A null or empty argument is a silent no-op.
        if (mails == null || mails.length == 0) {
            return;
        }

        // 处理时间不一定按输入先后次序
        IdentityHashMap<MimeMessage, Mail> mailConvertMap
                = Arrays
                .stream(mails)
                .collect(Collectors.toMap(mail -> mimeMessageFactory.create(mail),
                        Function.identity(), MAP_MERGER, IdentityHashMap::new));
        try {
            javaMailSender.send(mailConvertMap.keySet().toArray(new MimeMessage[0]));
        } catch (MailSendException e) {
            //部分失败或全部失败, 期望并且构造的是MailSendException
            e.printStackTrace();
            // Only mails listed in the exception's failed messages appear in the thrown map. If
            // none are listed, an empty map is still thrown.
            Map<Mail, Exception> mailExceptionMap = translateFailedMessages(e, mailConvertMap);
            throw new MailSenderException(mailExceptionMap);
        } catch (Exception e) {
            //全部失败
            e.printStackTrace();
            // When the failure carries no per-message detail, the same exception is recorded for
            // every input mail.
            Map<Mail, Exception> mailExceptionMap = new HashMap<>();
            for (Mail mail : mails) {
                mailExceptionMap.put(mail, e);
            }
            throw new MailSenderException(mailExceptionMap);
        }
    }

    @Override
    public void send(Collection<Mail> mails) {
        if (CollectionUtil.isEmpty(mails)) {
            return;
        }
        send(mails.toArray(new Mail[0]));
    }

    /**
     * 把MailSendException中异常信息与mailConvertMap结合起来，返回异常。
     * 注：可能部分成功，部分失败
     */
    public Map<Mail, Exception> translateFailedMessages(MailSendException e, Map<MimeMessage, Mail> mailConvertMap) {
        // Returns an empty map when the exception lists no failed messages.
        if (MapUtils.isEmpty(e.getFailedMessages())) {
            return Collections.emptyMap();
        }
        Map<Mail, Exception> newFailedMessages = new LinkedHashMap<>();
        for (Map.Entry<Object, Exception> entry : e.getFailedMessages().entrySet()) {
            MimeMessage mimeMessage = (MimeMessage) entry.getKey();
            Exception exception = entry.getValue();
            // The lookup follows the map's own key rules, identity for the map built in send. A
            // message not in the map is stored under a null Mail.
            Mail mail = mailConvertMap.get(mimeMessage);
            newFailedMessages.put(mail, exception);
        }
        return newFailedMessages;
    }

    public void setMimeMessageFactory(MimeMessageFactory mimeMessageFactory) {
        this.mimeMessageFactory = mimeMessageFactory;
    }
}
