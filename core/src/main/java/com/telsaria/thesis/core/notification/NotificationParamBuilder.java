/*
 * Answers template parameter requests by reading a caller-supplied map and, where needed, the
 * database and message packs. getCard, getUser and the assignment lookups read the map's keys
 * directly. getLocale builds on getUser, and the text methods build on getLocale, so a map without
 * "user" falls back to the session locale throughout. getPreviousAssignment is the one database
 * query, and both comment methods share it. A separate per-thread map keeps stored values between
 * calls on the same thread until it is cleared.
 */
package com.telsaria.thesis.core.notification;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.UrlWorker;
import com.telsaria.thesis.core.app.mailactivity.MailActivityWorker;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.sys.ThreadSensitive;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

import org.springframework.stereotype.Component;

/**
 * The notification parameter builder. The task-group and meeting starts store their values for the current
 * thread here (ThreadSensitiveManager clears them). The template parameters that NotificationTemplateBean adds are
 * built from the caller's map as the mail activity's assignment mail gives it ({@code card}, {@code user},
 * {@code assignment}, {@code notificationType}); the other members are called by nothing and are not written.
 */
@Component(NotificationParamBuilderAPI.NAME)
public class NotificationParamBuilder implements NotificationParamBuilderAPI, ThreadSensitive.Distributor {

    @Inject
    protected Messages messages;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Persistence persistence;
    @Inject
    protected UrlWorker urlWorker;
    @Inject
    protected MailActivityWorker mailActivityWorker;

    /**
     * withInitial gives each thread its own empty HashMap on first use, and after remove() the
     * next get creates a fresh one. No map is ever shared across threads, so plain HashMap needs
     * no locking.
     */
    protected final ThreadLocal<Map<String, Object>> threadLocals = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void clearThreadLocals() {
        // Removing the whole map, rather than emptying it, means a reused thread starts its next
        // run with a new empty map.
        threadLocals.remove();
    }

    @Override
    public boolean containsThreadLocal(String key) {
        // Unlike getThreadLocal, this tells a key stored with a null value apart from a key never
        // stored.
        return threadLocals.get().containsKey(key);
    }

    @Override
    public void storeThreadLocal(String key, Object value) {
        threadLocals.get().put(key, value);
    }

    @Nullable
    @Override
    public Object getThreadLocal(String key) {
        return threadLocals.get().get(key);
    }

    @Override
    public String getSubject(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getMainMessage(Map<String, Object> parameters) {
        // The state text is chosen in order: the assignment's name looked up in its process's
        // message pack when both exist, else a TsCard's localised state, else an empty string.
        Card card = getCard(parameters);
        Assignment assignment = (Assignment) parameters.get("assignment");
        Locale locale = getLocale(parameters);
        // the state the assignment is made in (the card takes it once the assignment is made)
        String state = assignment != null && assignment.getProc() != null
                ? messages.getMessage(assignment.getProc().getMessagesPack(), assignment.getName(), locale)
                : card instanceof TsCard ? ((TsCard) card).getLocState(locale) : "";
        // The key is "mainMessage." plus the type's string form. For example, a type X gives
        // "mainMessage.X", and a missing type gives "mainMessage.null". The chosen state is the
        // single format argument.
        return messages.formatMessage(getClass().getPackage().getName(),
                "mainMessage." + parameters.get(ParamBuilderConstants.NOTIFICATION_TYPE), locale, state);
    }

    @Override
    public Locale getLocale(Map<String, Object> parameters) {
        User user = getUser(parameters);
        // A user in the map decides the locale through its language. Otherwise the current
        // session's locale is used, so the result depends on the caller when "user" is absent.
        return user != null ? LocaleProvider.get(user.getLanguage()) : userSessionSource.getLocale();
    }

    @Override
    public User getUser(Map<String, Object> parameters) {
        // Plain cast: an absent key gives null, and a value of another type throws
        // ClassCastException.
        return (User) parameters.get("user");
    }

    @Override
    public Card getCard(Map<String, Object> parameters) {
        return (Card) parameters.get("card");
    }

    @Override
    public String getCardDetailedDescription(Map<String, Object> parameters, boolean isLink, boolean isThemeLink) {
        throw notWritten();
    }

    @Override
    public List<Pair<String, String>> getParticipants(Map<String, Object> params) {
        List<Pair<String, String>> participants = new ArrayList<>();
        Card card = getCard(params);
        // A null card or a null roles collection yields an empty list, never null.
        if (card != null && card.getRoles() != null) {
            for (CardRole role : card.getRoles()) {
                // Only roles that have a user and a process role of the card's own process are
                // counted. Roles from other processes on the same card are skipped, and one user
                // holding several roles appears once per role.
                if (role.getUser() != null && role.getProcRole() != null
                        && role.getProcRole().getProc().equals(card.getProc())) {
                    participants.add(new Pair<>(role.getUser().getName(), role.getProcRole().getName()));
                }
            }
        }
        return participants;
    }

    @Override
    public List<Pair<String, Pair<String, String>>> getAvailableProcessOutcomes(Map<String, Object> params) {
        List<Pair<String, Pair<String, String>>> outcomes = new ArrayList<>();
        Assignment assignment = (Assignment) params.get("assignment");
        if (assignment != null) {
            Locale locale = getLocale(params);
            for (MailActivityWorker.ProcessOutcomeInfo outcome : mailActivityWorker.getAvailableProcessOutcomes(assignment)) {
                // Each entry pairs the assignment user's name with the outcome's action text and
                // its comment-requirement text, both in the recipient's locale. Without an
                // assignment the list stays empty.
                outcomes.add(new Pair<>(assignment.getUser().getName(), new Pair<>(
                        mailActivityWorker.getOutcomeActionMessage(assignment, outcome, locale),
                        mailActivityWorker.getNeedForCommentMessage(outcome, locale))));
            }
        }
        return outcomes;
    }

    @Override
    public List<Pair<String, String>> getMailList(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getOpenCardLinkMsg(Map<String, Object> parameters) {
        return messages.getMessage(getClass(), "openCardLink", getLocale(parameters));
    }

    @Override
    public String getCardLink(Map<String, Object> parameters) {
        Card card = getCard(parameters);
        // Null without a card. Otherwise it is the long editor URL built by the URL worker.
        return card == null ? null : urlWorker.getEditorLongUrl(card, false);
    }

    @Nullable
    @Override
    public Date getFinishBeforeDate(Map<String, Object> parameters) {
        Assignment assignment = (Assignment) parameters.get("assignment");
        // The due date comes from the assignment in the map, not from the card, and is null when
        // no assignment is given.
        return assignment == null ? null : assignment.getDueDate();
    }

    @Override
    public String getNeedUserComment(Map<String, Object> parameters) {
        // Gives the string "true" or "false". A comment of only spaces counts as none and gives
        // "false".
        return String.valueOf(StringUtils.isNotBlank(getUserComment(parameters)));
    }

    @Override
    public String getUserComment(Map<String, Object> parameters) {
        Assignment previous = getPreviousAssignment(parameters);
        // Both comment methods run the query separately. Each returns null when the card has no
        // finished assignment.
        return previous == null ? null : previous.getComment();
    }

    @Override
    public String getCommentUserName(Map<String, Object> parameters) {
        Assignment previous = getPreviousAssignment(parameters);
        // Also null when the last finished assignment records no finishing user.
        return previous == null || previous.getFinishedByUser() == null ? null : previous.getFinishedByUser().getName();
    }

    @Override
    public void buildTaskGroupTasks(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public void buildMeetingSolutionParams(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public void buildMeetingQuestionParams(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String wrapWithCardLink(String text, Map<String, Object> parameters, boolean isThemeLink) {
        throw notWritten();
    }

    /** The card's assignment finished last: its comment is the one sent with the card to this notice's user. */
    @Nullable
    protected Assignment getPreviousAssignment(Map<String, Object> parameters) {
        Card card = getCard(parameters);
        if (card == null) {
            return null;
        }
        // The query keeps only this card's finished assignments, newest finish first, and takes
        // one row. The result is the last finished assignment, or null if there is none.
        return persistence.callInTransaction(em -> em.createQuery("select a from wf$Assignment a where a.card.id = :card"
                        + " and a.finished is not null order by a.finished desc", Assignment.class)
                .setParameter("card", card.getId()).setMaxResults(1).getFirstResult());
    }

    protected UnsupportedOperationException notWritten() {
        return new UnsupportedOperationException("Notification template parameters are not built here");
    }
}
