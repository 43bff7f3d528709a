/*
 * Sends notices about user substitutions when one is created, has its term updated, is removed, or
 * has expired. Each notice goes to both users of the substitution, except the user acting in the
 * current session. Each recipient gets a stored CardInfo notice, and an active recipient with an
 * email address also gets an email whose body comes from a Groovy script. The expiry check first
 * notifies substitutions that are past their end date and not yet flagged overdue, then sets the
 * flag with native SQL, so the next run skips them. The converter and config are read once after
 * injection and are shared by every call.
 */
package com.telsaria.thesis.core.app.usersubstitution;

import com.telsaria.bali.db.QueryRunner;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.NotificationPolicy;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.workflow.core.entity.CardInfo;

import groovy.lang.Binding;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the interface's NAME constant, so callers look it up by that
 * name.
 */
@Component(UserSubstitutionNotificationManager.NAME)
public class UserSubstitutionNotificationManagerImpl implements UserSubstitutionNotificationManager {
    /**
     * Classpath resource path, read and evaluated again for every email sent.
     */
    protected static final String USER_SUBSTITUTION_NOTIFICATION_SCRIPT =
            "scripts/usersubstitution/UserSubstitutionNotification.groovy";
    protected static final Log log = LogFactory.getLog(UserSubstitutionNotificationManagerImpl.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected Authentication authentication;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Scripting scripting;

    @Inject
    protected Resources resources;

    @Inject
    protected EmailerAPI emailerAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected FormatTools formatTools;

    @Inject
    protected Configuration configuration;

    @Inject
    protected NotificationPolicy notificationPolicy;

    /**
     * Set in postConstruct and used to turn dates and booleans into values the JDBC parameters
     * accept; null until then.
     */
    protected DbTypeConverter converter;

    /**
     * Set in postConstruct; holds the switch that turns every kind of substitution notice on or
     * off.
     */
    protected ThesisConfig thesisConfig;

    /**
     * Reads the converter and config once after injection; both are used by every notification
     * call.
     */
    @PostConstruct
    protected void postConstruct() {
        converter = persistence.getDbTypeConverter();
        thesisConfig = configuration.getConfig(ThesisConfig.class);
    }

    /**
     * The switch is read from the config on each call and is not cached in this class.
     */
    protected boolean isNotificationsEnabled() {
        return thesisConfig.getUserSubstitutionNotificationsEnabled();
    }

    /**
     * Exceptions are only logged and are not rethrown. If one occurs, commit is skipped and the
     * transaction is ended in finally without it.
     */
    @Override
    public void notifyAboutExpiredSubstitutions() {
        Transaction tx = persistence.createTransaction();
        try {
            // Runs as a system session so the scheduled check can query and update without a user
            // login.
            authentication.begin();
            // When notices are off or the policy refuses the current moment, neither step runs and
            // the empty transaction still commits. Emails go out before the flag update on
            // purpose: the select finds rows only while overdue is false, so doing the update
            // first would leave nothing to notify.
            if (isNotificationsEnabled() && notificationPolicy.isNotificationAllowedNowUsingGap()) {
                log.info("Check user substitution for expiration started");
                // Pending changes are flushed before the native SQL below, which reads the tables
                // directly.
                persistence.getEntityManager().flush();

                //sending emails
                sendOverdueNotifications();

                //updating expired substitution entities
                executeOverdueUpdateQuery(true);
            } else {
                log.debug("User substitution notifications disabled");
            }
            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
            authentication.end();
        }
    }

    /**
     * With overdue=true, marks active, undeleted substitutions that are past their end date and
     * not yet overdue; with false, clears the flag on those not yet ended.
     */
    protected void executeOverdueUpdateQuery(boolean overdue) throws SQLException {
        // The update runs as raw JDBC on the entity manager's connection, so it shares the current
        // transaction and bypasses entity listeners.
        EntityManager em = persistence.getEntityManager();
        QueryRunner queryRunner = new QueryRunner();
        // Truncating to midnight makes the comparison by day. At 14:30 today, an end date of
        // yesterday is before midnight and gets marked, while an end date of today does not.
        Object currentDate = converter.getSqlObject(
                DateUtils.truncate(timeSource.currentTimestamp(), Calendar.DAY_OF_MONTH));
        // The booleans are converted by the database type converter, so the flag and ACTIVE
        // columns match however the database stores booleans.
        Object trueObj = converter.getSqlObject(true);
        Object falseObj = converter.getSqlObject(false);

        // Inside EXISTS, the unqualified SUBSTITUTED_USER_ID and USER_ID refer to the row being
        // updated. This limits the update to rows whose two users are both active and undeleted,
        // the same filter the JPQL select uses.
        String query = "update SEC_USER_SUBSTITUTION set OVERDUE = ? " +
                " where EXISTS" +
                "(select u.ID, u2.ID" +
                "         from SEC_USER u, SEC_USER u2" +
                "         where SUBSTITUTED_USER_ID = u.ID and USER_ID = u2.ID and " +
                "              u.ACTIVE = ? and u2.ACTIVE = ? and " +
                "               u.DELETE_TS is null and u2.DELETE_TS is null) and " +
                "       OVERDUE = ? and END_DATE " + (overdue ? "<" : ">=") + "?";

        // Parameters follow the placeholders: new flag, both users active, old flag, start of today.
        queryRunner.update(em.getConnection(), query,
                new Object[]{overdue ? trueObj : falseObj, trueObj, trueObj, overdue ? falseObj : trueObj, currentDate});
    }

    protected void sendOverdueNotifications() {
        // Selects substitutions past their end date that are not yet marked overdue, so each is
        // notified once before the flag is set.
        persistence.getTransaction().execute(em -> {
            // current_date here and the truncated timestamp in the update give the same boundary,
            // so the rows notified are the rows later flagged.
            List<UserSubstitution> substitutions = em.createQuery("select us from tm$UserSubstitution us " +
                    "   where us.user.active = true" +
                    "   and us.substitutedUser.active = true " +
                    "    and us.user.deleteTs is null" +
                    "   and us.substitutedUser.deleteTs is null" +
                    "   and us.endDate < current_date" +
                    "   and us.overdue = false", UserSubstitution.class).getResultList();
            // TERM_EXPIRED always passes isNotificationNeeded, so each selected row is notified
            // even though its end date has passed.
            for (UserSubstitution userSubstitution : substitutions) {
                sendUserSubstitutionNotification(userSubstitution, UserSubstitutionNotificationType.TERM_EXPIRED);
            }
        });
    }

    @Override
    public void sendUserSubstitutionRemovedNotification(UserSubstitution userSubstitution) {
        // Removal, term update and creation share one path and differ only in the type, which
        // picks the message keys.
        sendUserSubstitutionNotification(userSubstitution, UserSubstitutionNotificationType.REMOVED);
    }

    @Override
    public void sendUserSubstitutionTermUpdatedNotification(UserSubstitution userSubstitution) {
        sendUserSubstitutionNotification(userSubstitution, UserSubstitutionNotificationType.TERM_UPDATED);
    }

    @Override
    public void sendUserSubstitutionCreatedNotification(UserSubstitution userSubstitution) {
        sendUserSubstitutionNotification(userSubstitution, UserSubstitutionNotificationType.CREATED);
    }

    protected void sendUserSubstitutionNotification(UserSubstitution userSubstitution,
                                                    UserSubstitutionNotificationType notificationType) {
        // Both sides of the substitution are notified, each with a message naming the other user,
        // in that user's locale.
        if (isNotificationsEnabled() && isNotificationNeeded(userSubstitution, notificationType)) {
            // The first message goes to the substituting user and names the substituted user. The
            // second, built after recipient is reassigned, goes the other way, and each message
            // uses its own recipient's locale.
            User recipient = userSubstitution.getUser();
            sendUserNotification(userSubstitution.getUser(), userSubstitution,
                    getUserNotificationMessage(userSubstitution.getSubstitutedUser(), notificationType,
                            getUserLocale(recipient)));
            recipient = userSubstitution.getSubstitutedUser();
            sendUserNotification(recipient, userSubstitution,
                    getSubstitutedUserNotificationMessage(userSubstitution.getUser(), notificationType,
                            getUserLocale(recipient)));
        } else {
            // The message covers both reasons for skipping: notices switched off, or an end date
            // that is already past.
            log.debug("User substitution notifications disabled or substitution end date is less than current date. " +
                    "Message hasn't been sent");
        }
    }

    /**
     * truncatedCompareTo returns 1 only when today is after the end date. For example, an end date
     * of today compares as 0 and a notice is sent, while an end date of yesterday compares as 1
     * and none is sent.
     */
    protected boolean isNotificationNeeded(UserSubstitution userSubstitution,
                                           UserSubstitutionNotificationType notificationType) {
        // Expiry always notifies; otherwise only when there is no end date or today is not after
        // it, compared by day.
        return notificationType == UserSubstitutionNotificationType.TERM_EXPIRED || userSubstitution.getEndDate() == null ||
                DateUtils.truncatedCompareTo(timeSource.currentTimestamp(), userSubstitution.getEndDate(),
                        Calendar.DAY_OF_MONTH) < 1;
    }

    /**
     * Each recipient is handled in its own try block, so a failure for the first user does not
     * stop the notice to the second.
     */
    protected void sendUserNotification(User recipient, UserSubstitution userSubstitution, String mainMessage) {
        // The user acting now is never notified about their own change.
        if (recipient != null && !recipient.equals(userSessionSource.getUserSession().getCurrentOrSubstitutedUser())) {
            try {
                log.debug(String.format("Sending user substitution message for user %s with message %s",
                        recipient.getId(), mainMessage));
                // The in-app notice is stored even when no email goes out, for example for an
                // inactive user or one with a blank email.
                createNotificationCardInfo(recipient, mainMessage);
                // An inactive recipient, or one with a blank email, gets only the stored notice.
                String email = recipient.getEmail();
                if (BooleanUtils.isTrue(recipient.getActive()) && StringUtils.isNotBlank(email)) {
                    // The binding already carries the locale, the formatted recipient name and
                    // both dates before the subject is added.
                    Binding binding = createNotificationBinding(recipient, userSubstitution);
                    binding.setVariable("subject", mainMessage);
                    // The script receives the binding with subject set and must set "body"; that
                    // value is used as the email text.
                    scripting.evaluateGroovy(resources.getResourceAsString(USER_SUBSTITUTION_NOTIFICATION_SCRIPT),
                            binding);
                    // The cast expects the script to leave a String in "body". Any other type
                    // raises an exception, which the catch below logs.
                    String body = (String) binding.getVariable("body");
                    // The email is queued asynchronously, so delivery errors are not caught here.
                    emailerAPI.sendEmailAsync(new EmailInfo(email, mainMessage, body));
                }
            } catch (Exception e) {
                log.error("Error sending email to user " + recipient + "\n" + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Each notice is persisted through persistence.getTransaction(), called on its own for every
     * recipient.
     */
    protected void createNotificationCardInfo(User user, String message) {
        persistence.getTransaction().execute(em -> {
            CardInfo ci = metadata.create(CardInfo.class);
            // Type 0 and the activity name mark this CardInfo as a substitution notice with no
            // card.
            ci.setType(0);
            ci.setUser(user);
            ci.setDescription(message);
            ci.setActivity("userSubstitutionNotification");
            em.persist(ci);
            return null;
        });
    }

    protected String getUserNotificationMessage(User user, UserSubstitutionNotificationType notificationType,
                                                Locale locale) {
        // The key is built as UserSubstitutionNotification.<type code>.userMessage in the
        // "scripts" message pack. The other user's official name fills the message's single
        // argument.
        return messages.formatMessage("scripts", "UserSubstitutionNotification." +
                        notificationType.getCode() + ".userMessage", locale,
                formatTools.formatOfficial(user, locale));
    }

    protected String getSubstitutedUserNotificationMessage(User user,
                                                           UserSubstitutionNotificationType notificationType,
                                                           Locale locale) {
        // This uses the same pattern with the substitutedUserMessage suffix, giving the text meant
        // for the user being replaced.
        return messages.formatMessage("scripts", "UserSubstitutionNotification." +
                        notificationType.getCode() + ".substitutedUserMessage", locale,
                formatTools.formatOfficial(user, locale));
    }

    protected Binding createNotificationBinding(User recipient, UserSubstitution userSubstitution) {
        // These are the variables the notification script can read: locale, recipient name and the
        // two dates, formatted in the recipient's locale.
        Binding binding = new Binding();
        Locale locale = getUserLocale(recipient);
        binding.setVariable("localeParam", locale);
        binding.setVariable("userString", formatTools.formatOfficial(recipient, locale));
        binding.setVariable("substitutionStartDate",
                getFormattedDateString(userSubstitution.getStartDate(), locale));
        binding.setVariable("substitutionEndDate",
                getFormattedDateString(userSubstitution.getEndDate(), locale));
        return binding;
    }

    protected Locale getUserLocale(User user) {
        // A user with no language set gets the current session locale.
        return StringUtils.isBlank(user.getLanguage()) ?
                AppBeans.get(UserSessionSource.class).getUserSession().getLocale() :
                LocaleProvider.get(user.getLanguage());
    }

    private String getFormattedDateString(Date date, Locale locale) {
        // A missing date is shown as "-".
        return date != null ? formatTools.formatDate(date, locale) : "-";
    }
}
