/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.security.entity.User;

import javax.inject.Inject;

/** {@link WfMailWorker} by the emailer; a user without an e-mail address gets nothing. */
@org.springframework.stereotype.Component(WfMailWorker.NAME)
public class WfMailWorkerBean implements WfMailWorker {

    @Inject
    protected EmailerAPI emailer;

    @Override
    public void sendEmail(User user, String caption, String body, EmailAttachment... attachments) throws EmailException {
        if (user.getEmail() == null || user.getEmail().trim().isEmpty())
            return;
        emailer.sendEmail(new EmailInfo(user.getEmail(), caption, null, body, attachments));
    }
}
