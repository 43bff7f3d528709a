/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.activity;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.workflow.core.app.NotificationMatrixAPI;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.timer.GenericAssignmentTimersFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.activity.ActivityExecution;
import org.jbpm.api.activity.ExternalActivityBehaviour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The state of a process in which the holders of a card role act: entering it gives each user of the card's
 * roles of code {@link #getRole() role} (codes separated by commas) an assignment of the state's next iteration named as the activity (due after the role's duration in
 * working time, where it has one; with the timers of the {@link #getTimersFactory() timers factory}) and notifies them by the process's notification matrix
 * (and the card's other roles, without an assignment), then waits. The finished
 * assignment signals its outcome, which names the transition taken (the design's {@code AssignmentModule}
 * writes it as {@code <custom class=".."><property name="role">}); a signal of no assignment (a resolution's
 * {@code ResolutionWorker}) finishes the state's open assignments as it leaves.
 */
public class Assigner implements ExternalActivityBehaviour {

    private static final Log log = LogFactory.getLog(Assigner.class);

    protected String role;

    protected GenericAssignmentTimersFactory timersFactory;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /** Makes the timers of each assignment given (due-date notices, overdue transitions); none where unset. */
    public GenericAssignmentTimersFactory getTimersFactory() {
        return timersFactory;
    }

    public void setTimersFactory(GenericAssignmentTimersFactory timersFactory) {
        this.timersFactory = timersFactory;
    }

    @Override
    public void execute(ActivityExecution execution) throws Exception {
        EntityManager em = AppBeans.<Persistence>get(Persistence.NAME).getEntityManager();
        Card card = findCard(execution, em);
        int iteration = nextIteration(execution, card, em);
        List<CardRole> holders = holders(card, em);
        for (CardRole cardRole : holders)
            assign(execution, card, cardRole, iteration, em);
        if (holders.isEmpty())
            log.warn("No user in role " + role + " of card " + card.getId() + " for " + execution.getActivityName());
        AppBeans.<NotificationMatrixAPI>get(NotificationMatrixAPI.NAME).notifyByCard(card, execution.getActivityName(), holders);
        execution.waitForSignal();
    }

    /**
     * The card's roles of the codes that have a user, one for each user, in the roles' order: those of the card's
     * running process (a role of no process's role counts for any).
     */
    protected List<CardRole> holders(Card card, EntityManager em) {
        List<CardRole> roles = em.createQuery(
                "select cr from wf$CardRole cr left join cr.procRole pr where cr.card.id = :card and cr.code in :codes"
                        + " and (pr.id is null or pr.proc.id = :proc) order by cr.sortOrder", CardRole.class)
                .setParameter("card", card.getId())
                .setParameter("proc", card.getProc() == null ? null : card.getProc().getId())
                .setParameter("codes", Arrays.asList(role == null ? new String[0] : role.split(",")))
                .getResultList();
        List<CardRole> holders = new ArrayList<>();
        HashSet<UUID> users = new HashSet<>();
        for (CardRole cardRole : roles) {
            if (cardRole.getUser() != null && users.add(cardRole.getUser().getId()))
                holders.add(cardRole);
        }
        return holders;
    }

    protected int nextIteration(ActivityExecution execution, Card card, EntityManager em) {
        Integer last = em.createQuery("select max(a.iteration) from wf$Assignment a where a.card.id = :card and a.name = :name",
                Integer.class)
                .setParameter("card", card.getId())
                .setParameter("name", execution.getActivityName())
                .getSingleResult();
        return last == null ? 1 : last + 1;
    }

    /** Gives the role's user an assignment of the state (see the class comment). */
    protected Assignment assign(ActivityExecution execution, Card card, CardRole cardRole, int iteration, EntityManager em) {
        Assignment assignment = AppBeans.<Metadata>get(Metadata.NAME).create(Assignment.class);
        assignment.setCard(card);
        assignment.setProc(card.getProc());
        assignment.setName(execution.getActivityName());
        assignment.setJbpmProcessId(execution.getProcessInstance().getId());
        assignment.setUser(cardRole.getUser());
        assignment.setCardRole(cardRole);
        assignment.setIteration(iteration);
        if (cardRole.getDuration() != null && cardRole.getTimeUnit() != null)
            assignment.setDueDate(AppBeans.<WorkCalendarAPI>get(WorkCalendarAPI.NAME).addInterval(
                    AppBeans.<TimeSource>get(TimeSource.NAME).currentTimestamp(), cardRole.getDuration(), cardRole.getTimeUnit()));
        if (timersFactory != null)
            timersFactory.createTimers(execution, assignment);
        em.persist(assignment);
        AppBeans.<NotificationMatrixAPI>get(NotificationMatrixAPI.NAME)
                .notifyCardRole(card, cardRole, execution.getActivityName(), assignment);
        return assignment;
    }

    /** The card of the process: the process variable {@code cardId} (set at start) or the card of the instance. */
    protected Card findCard(ActivityExecution execution, EntityManager em) {
        Object cardId = execution.getVariable("cardId");
        Card card = cardId instanceof UUID ? em.find(Card.class, (UUID) cardId) : null;
        return card != null ? card : ActivityHelper.findCard(execution);
    }

    @Override
    public void signal(ActivityExecution execution, String signalName, Map<String, ?> parameters) throws Exception {
        Object assignment = parameters != null ? parameters.get("assignment") : null;
        if (timersFactory != null && assignment instanceof Assignment && ((Assignment) assignment).getId() != null)
            timersFactory.removeTimers(execution, (Assignment) assignment);
        if (assignment == null)
            for (Assignment open : AppBeans.<Persistence>get(Persistence.NAME).getEntityManager().createQuery(
                    "select a from wf$Assignment a where a.jbpmProcessId = :process and a.name = :name and a.finished is null",
                    Assignment.class).setParameter("process", execution.getProcessInstance().getId())
                    .setParameter("name", execution.getActivityName()).getResultList())
                open.setFinished(AppBeans.<TimeSource>get(TimeSource.NAME).currentTimestamp());
        execution.take(signalName);
    }
}
