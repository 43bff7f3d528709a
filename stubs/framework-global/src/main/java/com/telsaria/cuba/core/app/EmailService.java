/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;

/** Sends e-mail from the middleware. */
public interface EmailService {

    String NAME = "cuba_EmailService";

    void sendEmail(String addresses, String caption, String body, EmailAttachment... attachments) throws EmailException;
}
