/*
 * Extends the workflow assignment service with notifications, automatic process advancement and a
 * rule for reissuing assignments. A listener registered at startup notifies a card role when an
 * assignment is created or closed by a user other than the role's user, and deletes the
 * notification on close. After the superclass closes current assignments, the card is checked for
 * remaining unfinished user assignments; when none are left, the process is signalled along the
 * SUCCESS arc leaving the card's current state.
 */
package com.telsaria.thesis.core.app.workflow;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.thesis.core.entity.processinfo.TransactionStatus;
import com.telsaria.workflow.core.app.WfAssignmentServiceBean;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

public class ThesisAssignmentServiceBean extends WfAssignmentServiceBean {

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected ProcessInfoService processInfoService;

    @PostConstruct
    protected void init() {
        // Compares against the session's current or substituted user, so people receive no notice
        // of changes they make themselves.
        listeners.add(new AssignmentListener() {
            @Override
            public void createAssignment(Assignment assignment, CardRole cr) {
                if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(cr.getUser())) {
                    notificationMatrixAPI.notifyCardRole(assignment.getCard(), cr, "Reassign", assignment);
                }
            }

            @Override
            public void closeAssignment(Assignment assignment, CardRole cr) {
                if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(cr.getUser())) {
                    notificationMatrixAPI.notifyCardRole(assignment.getCard(), cr, "ParticipantsChanged", assignment);
                }
                // Runs for every closed assignment, including those the session user closes for
                // themselves.
                deleteNotification(assignment);
            }
        });
    }

    @Override
    protected void closeCurrentAssignments(List<CardRole> newRoles, Multimap<User, Assignment> assignmentsMap, String comment) {
        // Requires newRoles to be non-empty; both card and process come from its first element,
        // and the process is null when that role has no process role.
        super.closeCurrentAssignments(newRoles, assignmentsMap, comment);

        Card card = newRoles.get(0).getCard();
        Proc proc = newRoles.get(0).getProcRole() != null ? newRoles.get(0).getProcRole().getProc() : null;
        if (card != null && !processHasUnfinishedAssignments(card)) {
            // The reloaded card goes to sendSuccessfulProcessSignal, which returns early for a
            // null card or one without a process id.
            sendSuccessfulProcessSignal(persistence.getEntityManager().reload(card), proc);
        }
    }

    protected boolean processHasUnfinishedAssignments(Card card) {
        EntityManager em = persistence.getEntityManager();
        // Flushing lets the query see assignments the superclass has just closed; only unfinished
        // assignments with a user count.
        em.flush();
        return em.createQuery(
                "select a from wf$Assignment a where a.finished is null and a.user is not null and a.card.id = :cardId")
                .setParameter("cardId", card.getId()).getFirstResult() != null;
    }

    protected void sendSuccessfulProcessSignal(Card card, Proc proc) {
        if (card == null || card.getJbpmProcessId() == null) {
            return;
        }

        ActivitiesGraph activitiesGraph = processInfoService.getActivitiesGraph(proc);
        activitiesGraph.init();
        // Outgoing arcs of the graph node named after the card's trimmed state.
        Collection<ActivityTransactionNodes> transitions = activitiesGraph.getArcsByNode(activitiesGraph.getNodeByName(WfUtils.trimState(card)));

        // The first arc with SUCCESS status, or null when there are no arcs or none succeeded, in
        // which case no signal is sent.
        final ActivityTransactionNodes node = CollectionUtils.isEmpty(transitions) ? null : Iterables.tryFind(transitions,
                new Predicate<ActivityTransactionNodes>() {
                    @Override
                    public boolean apply(ActivityTransactionNodes input) {
                        return TransactionStatus.SUCCESS.equals(input.getStatus());
                    }
                }).orNull();

        if (node != null) {
            // Signals the process execution using that arc's name, passing an empty Assignment
            // under the key assignment.
            wfEngineAPI.signalExecution(card.getJbpmProcessId(), node.getName(), card, ImmutableMap.of("assignment", createFakeAssignment()));
        }
    }

    /**
     * True only when the user's latest assignment by creation time is finished and no old role
     * belongs to that assignment's user; a REASSIGN_ACTION outcome makes old roles irrelevant.
     * Example: a latest finished assignment with outcome Ok plus an old role for the same user
     * gives false, while outcome REASSIGN_ACTION gives true. Collections.max throws
     * NoSuchElementException when the map holds no assignments for the user.
     */
    protected boolean needCreateAssignmentForCardRole(CardRole cr, Multimap<User,Assignment> assignmentsMap,
                                                      final List<CardRole> oldRoles) {
        final Assignment lastAssignment =
                Collections.max(assignmentsMap.get(cr.getUser()), BY_CREATE_TS_COMPARATOR);

        Predicate<CardRole> predicate = new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return input != null && !"REASSIGN_ACTION".equals(lastAssignment.getOutcome()) &&
                        ObjectUtils.equals(lastAssignment.getUser(), input.getUser());
            }
        };

        return (lastAssignment.getFinished() != null) && !Iterables.any(oldRoles, predicate);
    }

    protected Assignment createFakeAssignment() {
        return new Assignment(); //placeholder assignment passed to wfEngineAPI.signalExecution()
    }

}
