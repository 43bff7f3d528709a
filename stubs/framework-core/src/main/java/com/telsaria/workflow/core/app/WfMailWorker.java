/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.security.entity.User;

/** Sends a process e-mail to a user (to the user's e-mail address). */
public interface WfMailWorker {

    String NAME = "workflow_WfMailWorker";

    void sendEmail(User user, String caption, String body, EmailAttachment... attachments) throws EmailException;
}
