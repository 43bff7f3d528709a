/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.SendingMessage;
import com.telsaria.cuba.core.global.EmailAttachment;
import org.springframework.stereotype.Component;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import java.util.Date;

/**
 * Builds the MIME message of a {@link SendingMessage}: a "mixed" multipart holding the body (in a
 * "related" multipart, with the inline attachments that have a content id) and the other attachments.
 */
@Component(EmailSender.NAME)
public class EmailSender {

    public static final String NAME = "cuba_EmailSender";

    public MimeMessage createMimeMessage(Session session, SendingMessage sendingMessage) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sendingMessage.getFrom()));
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(sendingMessage.getAddress()));
        message.setSubject(sendingMessage.getCaption(), "UTF-8");
        message.setSentDate(new Date());

        MimeMultipart content = new MimeMultipart("mixed");
        MimeMultipart textPart = new MimeMultipart("related");
        setMimeMessageContent(sendingMessage, content, textPart);

        for (EmailAttachment attachment : sendingMessage.getAttachments()) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getData(), "application/octet-stream")));
            part.setFileName(attachment.getName());
            if (attachment.getContentId() != null) {
                part.setContentID("<" + attachment.getContentId() + ">");
                part.setDisposition(MimeBodyPart.INLINE);
                textPart.addBodyPart(part);
            } else {
                content.addBodyPart(part);
            }
        }
        message.setContent(content);
        return message;
    }

    /** Puts the body text, in its content type, into the "related" part and that part into the message content. */
    protected void setMimeMessageContent(SendingMessage sendingMessage, MimeMultipart content, MimeMultipart textPart)
            throws MessagingException {
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(sendingMessage.getContentText(), sendingMessage.getBodyContentType());
        textPart.addBodyPart(body, 0);
        MimeBodyPart related = new MimeBodyPart();
        related.setContent(textPart);
        content.addBodyPart(related, 0);
    }
}
