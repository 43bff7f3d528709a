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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The state of a process in which the holders of a card role act: entering it gives each user of the card's
 * roles of code {@link #getRole() role} (codes separated by commas) an assignment of the state's next iteration named as the activity (due after the role's duration in
 * working time, where it has one; with the timers of the {@link #getTimersFactory() timers factory}) and notifies them by the process's notification matrix, then waits. The finished
 * assignment signals its outcome, which names the transition taken (the design's {@code AssignmentModule}
 * writes it as {@code <custom class=".."><property name="role">}).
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
        Persistence persistence = AppBeans.get(Persistence.NAME);
        Metadata metadata = AppBeans.get(Metadata.NAME);
        WorkCalendarAPI workCalendar = AppBeans.get(WorkCalendarAPI.NAME);
        TimeSource timeSource = AppBeans.get(TimeSource.NAME);
        NotificationMatrixAPI notificationMatrix = AppBeans.get(NotificationMatrixAPI.NAME);
        EntityManager em = persistence.getEntityManager();
        Card card = findCard(execution, em);
        List<CardRole> roles = em.createQuery(
                "select cr from wf$CardRole cr where cr.card.id = :card and cr.code in :codes order by cr.sortOrder", CardRole.class)
                .setParameter("card", card.getId())
                .setParameter("codes", Arrays.asList(role == null ? new String[0] : role.split(",")))
                .getResultList();
        Integer last = em.createQuery("select max(a.iteration) from wf$Assignment a where a.card.id = :card and a.name = :name",
                Integer.class)
                .setParameter("card", card.getId())
                .setParameter("name", execution.getActivityName())
                .getSingleResult();
        int created = 0;
        HashSet<UUID> users = new HashSet<>();
        for (CardRole cardRole : roles) {
            if (cardRole.getUser() == null || !users.add(cardRole.getUser().getId()))
                continue;
            Assignment assignment = metadata.create(Assignment.class);
            assignment.setCard(card);
            assignment.setProc(card.getProc());
            assignment.setName(execution.getActivityName());
            assignment.setJbpmProcessId(execution.getProcessInstance().getId());
            assignment.setUser(cardRole.getUser());
            assignment.setCardRole(cardRole);
            assignment.setIteration(last == null ? 1 : last + 1);
            if (cardRole.getDuration() != null && cardRole.getTimeUnit() != null)
                assignment.setDueDate(workCalendar.addInterval(timeSource.currentTimestamp(), cardRole.getDuration(), cardRole.getTimeUnit()));
            if (timersFactory != null)
                timersFactory.createTimers(execution, assignment);
            em.persist(assignment);
            notificationMatrix.notifyCardRole(card, cardRole, execution.getActivityName(), assignment);
            created++;
        }
        if (created == 0)
            log.warn("No user in role " + role + " of card " + card.getId() + " for " + execution.getActivityName());
        execution.waitForSignal();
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
        execution.take(signalName);
    }
}
