/*
 * Serves the figures for a user's start screen: a display caption, counts of tasks on which the
 * current or substituted user holds the executor role, completion numbers for the past month, and
 * the card infos used for reminders. Each method opens its own transaction, runs its JPQL lookups
 * or counts, commits, and ends the transaction in a finally block, so nothing is kept between
 * calls. The counting queries take their user id from the user session source, so an active
 * substitution changes whose figures are shown. The no-argument reminder method only supplies that
 * id and a named view, then delegates to the two-argument form.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.global.TaskReminderData;
import com.telsaria.workflow.core.entity.CardInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("tm_StartupScreenService")
public class StartupScreenServiceBean implements StartupScreenService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSessionSource userSessionSource;

    protected Log log = LogFactory.getLog(StartupScreenServiceBean.class);

    /**
     * Loads the user by the session's current or substituted id and builds a caption from the name
     * parts. It falls back to the login and then the e-mail, and returns an empty string when no
     * user row is found.
     */
    @Override
    public String getUserCaption() {
        User user = null;
        // The user is read in its own short transaction and used after it ends, so the caption
        // uses only attributes covered by the local view that is loaded here as a partial entity.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            user = em.createQuery(
                    "select u from tm$User u " +
                    "   where u.id = :userId", User.class)
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setView(metadata.getViewRepository().getView(TsUser.class, "_local").setLoadPartialEntities(true))
                    .getFirstResult();
            tx.commit();
        } finally {
            tx.end();
        }

        String result = "";
        // getFirstResult yields null when the id matches no row, and that gives the empty caption.
        if (user == null) return result;

        // A blank or missing thesis.user.fullNamePattern property falls back to the built-in
        // pattern assigned below.
        String pattern = AppContext.getProperty("thesis.user.fullNamePattern");
        if (StringUtils.isBlank(pattern)) {
            pattern = "{FF| }{MM}";
        }
        String displayName;
        // A ParseException from a malformed pattern becomes an empty name, which sends control to
        // the login and e-mail fallback instead of failing the call.
        try {
            displayName = UserUtils.formatName(pattern, user.getFirstName(), user.getLastName(), user.getMiddleName());
        } catch (ParseException pe) {
            displayName = "";
        }
        if (!StringUtils.isBlank(displayName))
            result += displayName;
        else {
            // Example: a user with no usable name parts and a login set gets the login even if an
            // e-mail is also set. The e-mail is used only when the login is null, and if both are
            // null the result stays empty.
            if (user.getLogin() != null)
                result = user.getLogin();
            else if (user.getEmail() != null)
                result = user.getEmail();
        }
        return result;
    }

    /**
     * Fills two counts in one transaction: executor tasks whose state contains Assigned or InWork,
     * and the subset of those whose planned finish is already before the current timestamp.
     */
    @Override
    public InWorkTaskInfo getInWorkTaskInfo() {
        InWorkTaskInfo result = new InWorkTaskInfo();
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // The like patterns wrap each name in commas, so a state string counts only if it
            // contains the name between commas, as in ',InWork,', rather than as part of a longer
            // word.
            TypedQuery<Long> query = em.createQuery(
                    "select count(t) from tm$Task t join t.roles r" +
                    "   where (t.state like '%,Assigned,%' " +
                    "       or t.state like '%,InWork,%') " +
                    "   and r.user.id = :userId " +
                    "   and r.code = :executorRole", Long.class)
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setParameter("executorRole", "20-Executor");
            result.setInWorkTasksCount(query.getSingleResult().intValue());

            // This is the same filter plus an overdue test. A task planned to finish at 10:00
            // counts once the current timestamp is past 10:00, and tasks with no planned finish
            // never count.
            query = em.createQuery(
                    "select count(t) from tm$Task t join t.roles r " +
                    "   where t.finishDateTimePlan is not null " +
                    "   and t.finishDateTimePlan < :currentDate " +
                    "   and (t.state like '%,Assigned,%' " +
                    "       or t.state like '%,InWork,%') " +
                    "   and r.user.id = :userId " +
                    "   and r.code = :executorRole", Long.class)
                    .setParameter("currentDate", timeSource.currentTimestamp())
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setParameter("executorRole", "20-Executor");
            result.setInWorkOverduedTasksCount(query.getSingleResult().intValue());

            tx.commit();

        } finally {
            tx.end();
        }
        return result;
    }

    /**
     * Counts executor tasks past their planned finish whose state lacks Finished, whatever other
     * state they hold, so it can include tasks that the in-work counts leave out.
     */
    @Override
    public Integer getOverdueTaskCount() {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<Long> query = em.createQuery(
                    "select count(t) from tm$Task t join t.roles r " +
                    "   where t.finishDateTimePlan is not null " +
                    "   and t.finishDateTimePlan < :currentDate " +
                    "   and t.state not like '%,Finished,%' " +
                    "   and r.user.id = :userId " +
                    "   and r.code = :executorRole", Long.class)
                    .setParameter("currentDate", timeSource.currentTimestamp())
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setParameter("executorRole", "20-Executor");
            Integer result = query.getSingleResult().intValue();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Counts executor tasks whose state contains InControl or Completed. The query is untyped, so
     * the single result is cast to Long before it is narrowed to Integer.
     */
    @Override
    public Integer getInControlTaskCount() {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query query = em.createQuery(
                    "select count(t) from tm$Task t join t.roles r " +
                    "   where (t.state like '%,InControl,%' " +
                    "       or t.state like '%,Completed,%') " +
                    "   and r.user.id = :userId " +
                    "   and r.code = :executorRole")
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setParameter("executorRole", "20-Executor");
            Integer result = ((Long) query.getSingleResult()).intValue();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    @Override
    public TaskInfoLastMonth getLastMonthStatistics() {
        TaskInfoLastMonth result = new TaskInfoLastMonth();
        // The period runs from one month back up to now. DateUtils.addMonths clamps to the end of
        // the month, so a call on 31 March starts on 28 or 29 February. Start and end come from
        // two separate timestamp reads.
        result.setPeriodStart(DateUtils.addMonths(timeSource.currentTimestamp(), -1));
        result.setPeriodEnd(timeSource.currentTimestamp());

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Counts distinct cards with a Completed assignment updated inside the period, both
            // bounds inclusive, on which the user is executor. Several Completed assignments on
            // one card count once.
            TypedQuery<Long> query = em.createQuery(
                    "select count(distinct a.card) from wf$Assignment a join a.card c join c.roles r " +
                    "   where a.name = 'Completed' " +
                    "   and r.user.id = :userId " +
                    "   and r.code = :executorRole " +
                    "   and a.updateTs >= :periodStart " +
                    "   and a.updateTs <= :periodEnd", Long.class)
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setParameter("periodStart", result.getPeriodStart())
                    .setParameter("periodEnd", result.getPeriodEnd())
                    .setParameter("executorRole", "20-Executor");
            result.setCompletedTasksCount(query.getSingleResult().intValue());

            // Narrows the previous count to cards whose state contains Finished. The test uses the
            // card's current state, not its state when the assignment was updated.
            query = em.createQuery(
                    "select count(distinct a.card) from wf$Assignment a join a.card c join c.roles r " +
                    "   where a.name = 'Completed' " +
                    "   and c.state like '%,Finished,%' " +
                    "   and r.user.id = :userId and r.code = :executorRole " +
                    "   and a.updateTs >= :periodStart and a.updateTs <= :periodEnd", Long.class)
                    .setParameter("userId", AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId())
                    .setParameter("periodStart", result.getPeriodStart())
                    .setParameter("periodEnd", result.getPeriodEnd())
                    .setParameter("executorRole", "20-Executor");
            result.setCompletedAndAcceptedByInitiatorTasksCount(query.getSingleResult().intValue());

            tx.commit();
        } finally {
            tx.end();
        }
        return result;
    }

    /**
     * @param userId user whose substitutions with card info notification are included
     * @param view   view for CardInfo
     * @return TaskReminderData with the card infos
     */
    @Override
    public TaskReminderData compileTaskReminderData(UUID userId, View view) {
        TaskReminderData result = new TaskReminderData();
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // This call alters the View object the caller passed in.
            view.setLoadPartialEntities(true);

            List<UUID> userIds = new ArrayList<>();
            // The given user is always included; the substitutions are then looked up for userId.
            userIds.add(userId);

            // A substituted user is added only when the substitution asks for card-info
            // notification and is active now. That means no start date, or a start before or on
            // today, and no end date, or an end after the current timestamp.
            List<UUID> substitutedIds = em.createQuery(
                    "select us.substitutedUser.id from tm$UserSubstitution us " +
                    "   where us.user.id = :userId" +
                    "   and us.notifyByCardInfo = true " +
                    "   and (us.startDate is null " +
                    "       or @dateBefore(us.startDate, :currentTs) " +
                    "       or @today(us.startDate)) " +
                    "   and (us.endDate is null " +
                    "       or @dateAfter(us.endDate, :currentTs))", UUID.class)
                    .setParameter("userId", userId)
                    .setParameter("currentTs", timeSource.currentTimestamp())
                    .getResultList();
            // If an id appears both as userId and as a substituted id, it is listed twice in the
            // IN parameter, which does not duplicate the returned rows.
            if (CollectionUtils.isNotEmpty(substitutedIds))
                userIds.addAll(substitutedIds);

            // Keeps card infos whose card has no deletion timestamp, ordered newest first by
            // creation time.
            result.setCardInfoList(em.createQuery(
                    "select ci from wf$CardInfo ci " +
                    "   where ci.user.id in :userIds " +
                    "   and (ci.card.deleteTs is null " +
                    "       or ci.card is null) " +
                    "order by ci.createTs desc", CardInfo.class)
                    .setParameter("userIds", userIds)
                    .setView(view)
                    .getResultList());

            tx.commit();
        } finally {
            tx.end();
        }

        return result;
    }

    /**
     * Uses the "CardInfo_A" view and the current or substituted user id.
     */
    @Override
    public TaskReminderData compileTaskReminderData() {
        return compileTaskReminderData(
                AppBeans.get(UserSessionSource.class).currentOrSubstitutedUserId(),
                metadata.getViewRepository().getView(CardInfo.class, "CardInfo_A")
        );
    }
}
