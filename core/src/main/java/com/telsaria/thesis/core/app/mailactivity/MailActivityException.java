/*
 * Checked exception that carries the MailActivityTypeError describing which mail-activity failure
 * occurred, readable through getMailActivityTypeError.
 */
package com.telsaria.thesis.core.app.mailactivity;

public class MailActivityException extends Exception {
    private static final long serialVersionUID = -4687261564268229589L;
    protected MailActivityTypeError mailActivityTypeError;

    public MailActivityException(MailActivityTypeError mailActivityTypeError) {
        this.mailActivityTypeError = mailActivityTypeError;
    }

    public MailActivityTypeError getMailActivityTypeError() {
        return mailActivityTypeError;
    }
}
