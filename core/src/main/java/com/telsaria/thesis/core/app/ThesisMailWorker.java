/*
 * Contract, registered under NAME, for sending one email with optional attachments to a given
 * user.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.security.entity.User;

public interface ThesisMailWorker {

    String NAME = "df_ThesisMailWorker";

    void sendEmail(User user, String caption, String body, EmailAttachment ... attachment) throws EmailException;
}
