/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.activity;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.app.NotificationMatrixAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import org.jbpm.api.activity.ActivityExecution;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A {@link ParallelAssigner} whose holders act one after another, in the order of their card roles (002's
 * sequential endorsement module): entering the state assigns the first; an assignment finished with
 * {@link #getSuccessTransition() successTransition} assigns the next holder of the iteration, or, after the
 * last, takes the success transition; any other outcome takes its transition at once.
 */
public class SequentialAssigner extends ParallelAssigner {

    @Override
    public void execute(ActivityExecution execution) throws Exception {
        EntityManager em = AppBeans.<Persistence>get(Persistence.NAME).getEntityManager();
        Card card = findCard(execution, em);
        List<CardRole> holders = holders(card, em);
        if (!holders.isEmpty())
            assign(execution, card, holders.get(0), nextIteration(execution, card, em), em);
        AppBeans.<NotificationMatrixAPI>get(NotificationMatrixAPI.NAME).notifyByCard(card, execution.getActivityName(), holders);
        execution.waitForSignal();
    }

    @Override
    public void signal(ActivityExecution execution, String signalName, Map<String, ?> parameters) throws Exception {
        Object finished = parameters != null ? parameters.get("assignment") : null;
        if (timersFactory != null && finished instanceof Assignment && ((Assignment) finished).getId() != null)
            timersFactory.removeTimers(execution, (Assignment) finished);
        if (successTransition == null || !successTransition.equals(signalName)) {
            execution.take(signalName);
            return;
        }
        EntityManager em = AppBeans.<Persistence>get(Persistence.NAME).getEntityManager();
        em.flush();
        Card card = findCard(execution, em);
        List<Assignment> assignments = em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card and a.name = :name"
                        + " and a.iteration = (select max(b.iteration) from wf$Assignment b"
                        + " where b.card.id = :card and b.name = :name)", Assignment.class)
                .setParameter("card", card.getId())
                .setParameter("name", execution.getActivityName())
                .getResultList();
        Set<UUID> assigned = new HashSet<>();
        Integer iteration = null;
        for (Assignment assignment : assignments) {
            if (assignment.getFinished() == null) {
                execution.waitForSignal();
                return;
            }
            assigned.add(assignment.getUser().getId());
            iteration = assignment.getIteration();
        }
        for (CardRole holder : holders(card, em)) {
            if (!assigned.contains(holder.getUser().getId())) {
                assign(execution, card, holder, iteration != null ? iteration : nextIteration(execution, card, em), em);
                execution.waitForSignal();
                return;
            }
        }
        execution.take(successTransition);
    }
}
