/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import org.springframework.stereotype.Service;

import javax.inject.Inject;

/** {@link EmailService} of the core tier: the clients' e-mails handed to the mailer ({@link EmailerAPI}). */
@Service(EmailService.NAME)
public class EmailServiceBean implements EmailService {

    @Inject
    protected EmailerAPI emailer;

    @Override
    public void sendEmail(String addresses, String caption, String body, EmailAttachment... attachments) throws EmailException {
        emailer.sendEmail(addresses, caption, body, attachments);
    }
}
