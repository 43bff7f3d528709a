/*
 * Picks the MIME content type of an outgoing message from the start of its text. For a calendar
 * body, the raw text is attached as a single part in place of the inherited multipart layout.
 * Every other type falls through to the base handling.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.EmailSender;
import com.telsaria.cuba.core.entity.SendingMessage;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class ThesisEmailSender extends EmailSender {

    /**
     * @return content type of the message body, detected from the beginning of its text.
     */
    protected String getContentBodyType(SendingMessage sendingMessage) {
        String bodyContentType = sendingMessage.getBodyContentType();
        String text = sendingMessage.getContentText().trim();

        if (text.startsWith("<html>")) {
            bodyContentType = "text/html; charset=UTF-8";
        } else if (text.startsWith("BEGIN:VCALENDAR")) {
            bodyContentType = "text/calendar; method=REQUEST; charset=UTF-8";
        }

        return bodyContentType;
    }

    @Override
    protected void setMimeMessageContent(SendingMessage sendingMessage, MimeMultipart content, MimeMultipart textPart)
            throws MessagingException {

        // The check matches a substring, so a stored content type that already contains
        // text/calendar also takes this branch. textPart is left unused here, and the untrimmed
        // text is attached.
        if (getContentBodyType(sendingMessage).contains("text/calendar")) {
            final MimeBodyPart contentBodyPart = new MimeBodyPart();
            contentBodyPart.setContent(sendingMessage.getContentText(), getContentBodyType(sendingMessage));

            content.addBodyPart(contentBodyPart);
        } else {
            super.setMimeMessageContent(sendingMessage, content, textPart);
        }
    }
}
