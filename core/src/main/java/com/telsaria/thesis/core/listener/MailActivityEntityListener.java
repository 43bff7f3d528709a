/*
 * Before an assignment is inserted, records the session's current or substituted user as its
 * substituted creator. It then sends the assignment mail if the notification bean says one is
 * needed.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.app.mailactivity.MailActivityAssignmentNotificationBean;
import com.telsaria.thesis.core.entity.TsAssignment;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(MailActivityEntityListener.NAME)
public class MailActivityEntityListener implements BeforeInsertEntityListener<TsAssignment> {

    public static final String NAME = "ts_MailActivityEntityListener";

    @Inject
    protected Persistence persistence;
    @Inject
    protected MailActivityAssignmentNotificationBean mailActivityAssignmentNotificationBean;
    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void onBeforeInsert(TsAssignment entity, EntityManager em) {
        // The creator is set before the mail check runs, so both needToSendEmail and
        // sendAssignmentMail see it on the entity.
        entity.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        if (mailActivityAssignmentNotificationBean.needToSendEmail(entity))
            mailActivityAssignmentNotificationBean.sendAssignmentMail(entity, null);
    }

}
