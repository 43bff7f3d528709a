/*
 * Serializable value object that carries an error flag and separate captions and bodies for a
 * window and an email. Only the email body is transformed: a non-empty body is wrapped in an HTML
 * document with a localized footer taken from the cuba_Messages bean. Construction therefore needs
 * that bean to be available.
 */
package com.telsaria.thesis.core.entity.adsynchronization;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;

import java.io.Serializable;
import java.util.Locale;

public class ActiveDirectorySynchronizationResult implements Serializable {

    private static final long serialVersionUID = 1225596561111321107L;

    protected Boolean error;
    protected String windowCaption;
    protected String emailCaption;
    protected String windowBody;
    protected String emailBody;

    public ActiveDirectorySynchronizationResult(Boolean error, String windowCaption,
                                                String emailCaption, String windowBody, String emailBody) {
        this.error = error;
        this.windowCaption = windowCaption;
        this.emailCaption = emailCaption;
        this.windowBody = windowBody;

        // The bean is looked up even when the email body is empty and the footer goes unused.
        Messages messages = AppBeans.get("cuba_Messages");
        // A null emailBody makes the StringBuilder constructor throw NullPointerException.
        StringBuilder emailText = new StringBuilder(emailBody);
        // An empty body stays "" with no tags. A body "Done" becomes <html><body>Done<p><hr/><span
        // ...>footer</span></p></body></html>, with the footer in the JVM default locale.
        if (emailText.length() != 0) {
            emailText.append("<p><hr/><span style=\"font-size: 80%; font-style: normal\">")
                .append(messages.getMessage("com.telsaria.thesis.core.notification", "Footer.message", Locale.getDefault()))
                .append("</span></p>");
            emailText.insert(0, "<html><body>");
            emailText.insert(emailText.length(), "</body></html>");
        }
        this.emailBody = emailText.toString();
    }

    public Boolean getError() {
        return error;
    }

    public String getWindowCaption() {
        return windowCaption;
    }

    public String getEmailCaption() {
        return emailCaption;
    }

    public String getWindowBody() {
        return windowBody;
    }

    public String getEmailBody() {
        return emailBody;
    }
}
