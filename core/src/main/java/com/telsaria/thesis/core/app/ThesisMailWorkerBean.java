/*
 * Sends an email to a user, then sends copies to every substitute of that user who is active and
 * asked for email notification within the substitution's date range. The user is reloaded first,
 * so the active flag, address and language come from the database and not from the passed
 * instance. Each copy gets a localized caption suffix and a note inserted into the HTML body. Both
 * name the original user in official format, localized by that user's language.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.entity.User;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(ThesisMailWorker.NAME)
public class ThesisMailWorkerBean implements ThesisMailWorker {

    @Inject
    protected EmailerAPI emailer;

    @Inject
    protected Messages messages;

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected FormatTools formatTools;

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void sendEmail(User user, String caption, String body, EmailAttachment ... attachment) throws EmailException {
        // Reloads with the "_local" view in its own transaction. If the reload yields null,
        // nothing is sent, not even to substitutes.
        user = reloadUser(user);
        if (user == null) {
            return;
        }
        // An inactive user or a blank address only produces a warning. Substitutes are still
        // notified below.
        if (!BooleanUtils.isTrue(user.getActive()) || StringUtils.isBlank(user.getEmail())) {
            log.warn(String.format("'%s' user email is not specified or user is not active, email will not be sent",
                    InstanceUtils.getInstanceName(user)));
        } else {
            EmailInfo info = new EmailInfo(user.getEmail(), caption, null, body, attachment);
            emailer.sendEmailAsync(info);
        }

        // The locale comes from the original user's language, not the substitute's, and drives
        // both the caption suffix and the body note.
        Locale locale = LocaleProvider.get(user.getLanguage());

        String userName = formatTools.formatOfficial(user, locale);

        // Every copy reuses the same attachment array. Substitutes with a blank address are
        // skipped silently.
        for (User u : getSubstitutionUsersNotifiedByEmail(user)) {
            if (StringUtils.isNotBlank(u.getEmail())) {
                // For example, the caption "Task" becomes "Task" plus a space plus the formatted
                // "substitution.caption" message naming the user.
                String substitutionCaption = caption.concat(" ").concat(messages.formatMessage(this.getClass(), "substitution.caption", locale, userName));
                String substitutionBody = getBody(body, userName, locale);
                EmailInfo subEmailInfo = new EmailInfo(u.getEmail(), substitutionCaption, null, substitutionBody, attachment);
                emailer.sendEmailAsync(subEmailInfo);
            }
        }
    }

    protected List<User> getSubstitutionUsersNotifiedByEmail(User user) {
        // Runs in its own transaction, committed after reading. The end call in finally closes it
        // on both the normal and the failing path.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // A substitution counts when its start date is empty, before now or today, and its end
            // date is empty or after now.
            List<User> users = em.createQuery("select us.user from tm$UserSubstitution us " +
                    "where us.user.active = true " +
                    "   and us.substitutedUser.id = :userId " +
                    "   and us.notifyByEmail = true " +
                    "   and (us.startDate is null " +
                    "       or @dateBefore(us.startDate, :currentTs) " +
                    "       or @today(us.startDate))" +
                    "   and (us.endDate is null " +
                    "       or @dateAfter(us.endDate, :currentTs))", User.class)
                    .setParameter("userId", user.getId())
                    .setParameter("currentTs", timeSource.currentTimestamp())
                    .getResultList();
            tx.commit();
            return users;
        } finally {
            tx.end();
        }
    }

    /**
     * Inserts the localized substitution note right after the first "<body>" tag. If the tag is
     * absent, the note is placed at the start of the body.
     */
    protected String getBody(String body, String userName, Locale locale) {
        String bodyTag = "<body>";
        // The lookup is case-sensitive, so "<BODY>" is not found. For "<html><body>Hi" the tag
        // starts at 6, the insertion index is 12, and the note lands between "<body>" and "Hi".
        int tagStart = body.indexOf(bodyTag);
        int bodyTagIndex = tagStart < 0 ? 0 : tagStart + bodyTag.length();
        return body.substring(0, bodyTagIndex)
                .concat(messages.formatMessage(this.getClass(), "substitution.body", locale, userName))
                .concat(body.substring(bodyTagIndex));
    }

    protected User reloadUser(final User user) {
        return persistence.createTransaction().execute(new Transaction.Callable<User>() {
            @Override
            public User call(EntityManager em) {
                return em.reload(user, "_local");
            }
        });
    }
}
