/*
 * Sends a single user a notice that a card's participants changed. The subject and body come from
 * a Groovy script loaded as a resource and evaluated with the card and recipient bound as
 * variables. The result is mailed asynchronously when the user has an email, and a CardInfo record
 * holding the subject is then saved for the card in its own transaction. The protected script path
 * and binding methods let subclasses change the template or the variables it receives.
 */
package com.telsaria.thesis.core.app.workflow.reassignment;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.NotificationPolicy;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;

import groovy.lang.Binding;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(ReassignmentNotificationTools.NAME)
public class ReassignmentNotificationTools {

    public static final String NAME = "ts_reassignmentNotificationTools";

    protected static final Log log = LogFactory.getLog(ReassignmentNotificationTools.class);

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Resources resources;
    @Inject
    protected EmailerAPI emailerAPI;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected NotificationPolicy notificationPolicy;

    public void sendParticipantsChangedNotification(Card card, User recipient) {
        // No notice goes to a null recipient, to the user making the change (current or
        // substituted), or to users whose policy limits notifications to actions.
        if (recipient == null || recipient.equals(userSessionSource.getUserSession().getCurrentOrSubstitutedUser()) || notificationPolicy.isNotificationOnlyAboutActions(recipient))
            return;

        try {
            log.debug("Sending participants change notification for user " + recipient.getId());

            Binding binding = createNotificationBinding(card, recipient);

            // The script must set subject and body in the binding; if either value is not a
            // String, the cast fails and the catch below logs it.
            scripting.evaluateGroovy(resources.getResourceAsString(getNotificationScript()), binding);
            String subject = (String) binding.getVariable("subject");
            String body = (String) binding.getVariable("body");

            if (StringUtils.isNotBlank(recipient.getEmail())) {
                emailerAPI.sendEmailAsync(new EmailInfo(recipient.getEmail(), subject, body));
            }

            // The CardInfo is stored even when no email was sent because the address is blank.
            createNotificationCardInfo(card, recipient, subject);
        } catch (Exception e) {
            // Exceptions are logged with their stack trace and swallowed, so a notification
            // failure does not propagate to the caller.
            log.error("Error sending email to user " + recipient + "\n" + ExceptionUtils.getStackTrace(e));
        }
    }

    protected void createNotificationCardInfo(Card card, User user, String message) {
        persistence.getTransaction().execute((Transaction.Callable) em -> {
                    CardInfo ci = metadata.create(CardInfo.class);
                    ci.setType(0);
                    ci.setUser(user);
                    ci.setCard(card);
                    ci.setDescription(message);
                    em.persist(ci);
                    return null;
                }
        );
    }

    protected Binding createNotificationBinding(Card card, User recipient) {
        Binding binding = new Binding();
        binding.setVariable("card", card);
        binding.setVariable("user", recipient);
        return binding;
    }

    protected String getNotificationScript() {
        return "scripts/participantschange/ParticipantsChangedNotification.groovy";
    }
}
