/*
 * Adds Thesis rules to the base notification matrix. notifyUser drops card roles without a user.
 * It adds users whose policy limits them to task notifications to the mail and tray lists. It
 * stops when a role without an assignment is not meant to be notified. notifyUserByEmail skips
 * email for a new assignment when the mail-activity bean says it should send email, and flags the
 * rest as "forEmail". Each card info the base class creates also produces a push notification when
 * the push worker is enabled.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.NotificationPolicy;
import com.telsaria.thesis.core.app.mailactivity.MailActivityAssignmentNotificationBean;
import com.telsaria.thesis.core.app.notification.push.PushNotificationWorker;
import com.telsaria.thesis.core.entity.TsProcRole;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationType;
import com.telsaria.workflow.core.app.NotificationMatrix;
import com.telsaria.workflow.core.app.NotificationMatrixAPI;
import com.telsaria.workflow.core.app.NotificationMatrixMessage;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThesisNotificationMatrix extends NotificationMatrix {

    @Inject
    protected NotificationPolicy notificationPolicy;
    @Inject
    protected PushNotificationWorker pushNotificationWorker;
    @Inject
    protected MailActivityAssignmentNotificationBean mailActivityAssignmentNotificationBean;

    private static Log log = LogFactory.getLog(ThesisNotificationMatrix.class);

    @Override
    protected void notifyUserByEmail(CardRole cardRole, List<User> mailList, Map<String, String> matrix, String processPath,
                                     String key, Map<String, Object> variables,
                                     NotificationMatrixMessage.MessageGenerator messageGenerator) {
        // A new, not yet stored assignment passed under "assignment" is checked first; if the
        // mail-activity bean reports that email is needed, this method returns without calling the
        // base.
        Assignment assignment = (Assignment) variables.get("assignment");
        if (assignment != null && PersistenceHelper.isNew(assignment)) {
            if (mailActivityAssignmentNotificationBean.needToSendEmail(assignment))
                return;
        }
        // This writes into the caller's variables map, so the flag stays set after this call
        // returns.
        variables.put("forEmail", true);
        super.notifyUserByEmail(cardRole, mailList, matrix, processPath, key, variables, messageGenerator);
    }

    @Override
    protected void notifyUser(Card card, CardRole cardRole, Assignment assignment, Map<String, String> matrix, String state, List<User> mailList, List<User> trayList, List<User> smsList, NotificationMatrixMessage.MessageGenerator messageGenerator) {
        User user = cardRole.getUser();
        if (user == null) {
            log.warn("User in card role with id '" + cardRole.getId() + "' is null. Notification will not be sent");
            return;
        }

        // add user to mail and tray list if he must only receive notifications about tasks/assignments(mail, tray) and must receive this type of notification
        String key = state + "_" + cardRole.getCode();
        // Matrix keys are built as state_roleCode_channel; for state "Approval" and code
        // "Approver" the mail entry is "Approval_Approver_Mail". The user is added only when that
        // entry equals SIMPLE.
        boolean isNotificationOnlyAboutActions = notificationPolicy.isNotificationOnlyAboutActions(user);
        if (isNotificationOnlyAboutActions && NotificationMatrixAPI.NotificationType.SIMPLE.toString().equals(matrix.get(key + "_" + "Mail")))
            mailList.add(user);
        if (isNotificationOnlyAboutActions && NotificationMatrixAPI.NotificationType.SIMPLE.toString().equals(matrix.get(key + "_" + "Tray")))
            trayList.add(user);

        // The users added to the lists above stay there even when this check returns early. The
        // check returns only if there is no assignment, the process role has
        // notifyWithoutAssignment off, and the user has no assignment since the latest start. The
        // proc role must be a TsProcRole for the cast to succeed.
        if (assignment == null &&
                !((TsProcRole) cardRole.getProcRole()).getNotifyWithoutAssignment() &&
                isUserAssignmentNotExist(card, user)) {
            return;
        }

        super.notifyUser(card, cardRole, assignment, matrix, state, mailList, trayList, smsList, messageGenerator);
    }

    @Override
    protected CardInfo createNotificationCardInfo(Card card, User user, int cardInfoType, NotificationMatrixMessage message) {
        CardInfo cardInfo = super.createNotificationCardInfo(card, user, cardInfoType, message);
        // The push notification reuses the message subject and links the card info that was just
        // created.
        if (pushNotificationWorker.isEnabled()) {
            pushNotificationWorker.createPushNotifications(user, card, PushNotificationType.SIMPLE, message.getSubject(), cardInfo);
        }
        return  cardInfo;
    }

    /**
     * Returns true when the user has no assignment on this card and process created at or after
     * the newest "Started" assignment. If no "Started" assignment exists, max() gives null, no row
     * can match, and the result is true. One row is enough, so results are capped at 1.
     */
    protected boolean isUserAssignmentNotExist(Card item, User user) {
        Query query = persistence.getEntityManager().createQuery("select a from wf$Assignment a " +
                "   where a.card.id = :cardId " +
                "   and a.user.id = :userId " +
                "   and a.proc.id = :procId " +
                "   and a.createTs >= (select max(a1.createTs) from wf$Assignment a1 " +
                "       where a1.name = 'Started' " +
                "       and a1.card.id = :cardId " +
                "       and a1.proc.id = :procId)");
        query.setParameter("cardId", item.getId()).
                setParameter("userId", user.getId()).
                setParameter("procId", item.getProc().getId()).setMaxResults(1);
        return CollectionUtils.isEmpty(query.getResultList());
    }
}
