/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;

/** Sends e-mails by SMTP. */
public interface EmailerAPI {

    String NAME = "cuba_Emailer";

    void sendEmail(String addresses, String caption, String body, EmailAttachment... attachments) throws EmailException;

    void sendEmail(EmailInfo info) throws EmailException;

    /** Puts the e-mail in the queue that {@link #processQueuedEmails()} sends. */
    void sendEmailAsync(EmailInfo info);

    /** Sends the queued e-mails; a failure is logged. */
    void processQueuedEmails();
}
