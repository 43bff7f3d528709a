/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.SendingMessage;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import javax.activation.DataHandler;
import javax.inject.Inject;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** {@link EmailerAPI} by JavaMail over the SMTP server of {@link EmailerConfig}; one message per address. */
@org.springframework.stereotype.Component(EmailerAPI.NAME)
public class Emailer implements EmailerAPI {

    private static final Log log = LogFactory.getLog(Emailer.class);

    @Inject
    protected EmailerConfig config;

    @Inject
    protected EmailSender emailSender;

    /** The e-mails of sendEmailAsync, sent by processQueuedEmails (the scheduled task cuba_Emailer.processQueuedEmails). */
    private final Queue<EmailInfo> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void sendEmail(String addresses, String caption, String body, EmailAttachment... attachments) throws EmailException {
        sendEmail(new EmailInfo(addresses, caption, null, body, attachments));
    }

    @Override
    public void sendEmail(EmailInfo info) throws EmailException {
        List<String> failed = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (String address : info.getAddresses().split("[,;]")) {
            address = address.trim();
            if (address.isEmpty())
                continue;
            try {
                Transport.send(createMessage(info, config.getSendAllToAdmin() ? config.getAdminAddress() : address));
            } catch (MessagingException e) {
                log.warn("Unable to send an e-mail to " + address, e);
                failed.add(address);
                messages.add(e.getMessage());
            }
        }
        if (!failed.isEmpty())
            throw new EmailException(failed, messages);
    }

    @Override
    public void sendEmailAsync(EmailInfo info) {
        queue.add(info);
    }

    @Override
    public void processQueuedEmails() {
        for (EmailInfo info = queue.poll(); info != null; info = queue.poll()) {
            try {
                sendEmail(info);
            } catch (EmailException e) {
                log.error("Unable to send an e-mail: " + e.getMessage());
            }
        }
    }

    protected Session getSession() {
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getSmtpHost());
        props.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
        props.put("mail.smtp.starttls.enable", String.valueOf(config.getSmtpStarttlsEnable()));
        String user = config.getSmtpUser();
        if (user != null && !user.isEmpty()) {
            props.put("mail.smtp.auth", "true");
            String password = config.getSmtpPassword();
            return Session.getInstance(props, new javax.mail.Authenticator() {
                @Override
                protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
                    return new javax.mail.PasswordAuthentication(user, password);
                }
            });
        }
        return Session.getInstance(props);
    }

    protected MimeMessage createMessage(EmailInfo info, String address) throws MessagingException {
        SendingMessage sendingMessage = new SendingMessage();
        sendingMessage.setFrom(info.getFrom() != null ? info.getFrom() : config.getFromAddress());
        sendingMessage.setAddress(address);
        sendingMessage.setCaption(info.getCaption());
        String body = info.getBody() != null ? info.getBody() : "";
        sendingMessage.setContentText(body);
        sendingMessage.setBodyContentType(body.trim().startsWith("<html")
                ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        if (info.getAttachments() != null)
            sendingMessage.getAttachments().addAll(java.util.Arrays.asList(info.getAttachments()));
        return emailSender.createMimeMessage(getSession(), sendingMessage);
    }
}
