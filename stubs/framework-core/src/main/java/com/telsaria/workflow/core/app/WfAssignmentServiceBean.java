/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Reassigns the open assignments of a card's state when its roles change: users of the new roles get an
 * assignment of the state, then the open assignments of users no longer in the new roles are finished;
 * listeners hear of both.
 */
public class WfAssignmentServiceBean implements WfAssignmentService {

    public static final Comparator<Assignment> BY_CREATE_TS_COMPARATOR =
            Comparator.comparing(Assignment::getCreateTs, Comparator.nullsFirst(Comparator.naturalOrder()));

    /** Told of each assignment the service creates or closes, with the card role it is for. */
    public interface AssignmentListener {
        void createAssignment(Assignment assignment, CardRole cr);

        void closeAssignment(Assignment assignment, CardRole cr);
    }

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected NotificationMatrixAPI notificationMatrixAPI;
    @Inject
    protected TimeSource timeSource;

    protected List<AssignmentListener> listeners = new ArrayList<>();

    /** The roles before the change of the reassign running in this thread. */
    protected final ThreadLocal<List<CardRole>> oldRolesOfReassign = new ThreadLocal<>();

    /** Gives the state's assignments of the card to the users of the new roles (oldRoles: the roles before the change). */
    public void reassign(Card card, String state, List<CardRole> newRoles, List<CardRole> oldRoles, String comment) {
        try (Transaction tx = persistence.getTransaction()) {
            List<Assignment> assignments = loadAssignmentsByState(card, state);
            Multimap<User, Assignment> assignmentsMap = LinkedHashMultimap.create();
            for (Assignment assignment : assignments) {
                if (assignment.getUser() != null) {
                    assignmentsMap.put(assignment.getUser(), assignment);
                }
            }
            if (!assignments.isEmpty()) {
                createNewAssignments(newRoles, assignmentsMap, oldRoles, Collections.max(assignments, BY_CREATE_TS_COMPARATOR));
            }
            oldRolesOfReassign.set(oldRoles);
            try {
                closeCurrentAssignments(newRoles, assignmentsMap, comment);
            } finally {
                oldRolesOfReassign.remove();
            }
            tx.commit();
        }
    }

    protected List<Assignment> loadAssignmentsByState(Card card, String state) {
        return persistence.getEntityManager().createQuery(
                "select a from wf$Assignment a where a.card.id = :card and a.name = :state", Assignment.class)
                .setParameter("card", card.getId())
                .setParameter("state", state)
                .getResultList();
    }

    /**
     * Finishes the open assignments of the users that none of the new roles has; listeners get the assignment's role
     * as it was before the change (of reassign's oldRoles: the removed user's), else the assignment's role.
     */
    protected void closeCurrentAssignments(List<CardRole> newRoles, Multimap<User, Assignment> assignmentsMap, String comment) {
        List<CardRole> oldRoles = oldRolesOfReassign.get();
        EntityManager em = persistence.getEntityManager();
        Set<User> newUsers = new HashSet<>();
        for (CardRole cr : newRoles) {
            if (cr.getUser() != null) {
                newUsers.add(cr.getUser());
            }
        }
        for (Assignment assignment : new ArrayList<>(assignmentsMap.values())) {
            if (assignment.getFinished() == null && !newUsers.contains(assignment.getUser())) {
                assignment.setFinished(timeSource.currentTimestamp());
                assignment.setFinishedByUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                assignment.setComment(comment);
                Assignment merged = em.merge(assignment);
                CardRole oldRole = merged.getCardRole();
                for (CardRole cr : oldRoles == null ? Collections.<CardRole>emptyList() : oldRoles) {
                    if (cr.equals(merged.getCardRole())) {
                        oldRole = cr;
                    }
                }
                for (AssignmentListener listener : listeners) {
                    listener.closeAssignment(merged, oldRole);
                }
            }
        }
    }

    /** Gives each user of the new roles without an open assignment one like the template (the state's latest). */
    protected void createNewAssignments(List<CardRole> newRoles, Multimap<User, Assignment> assignmentsMap,
                                        List<CardRole> oldRoles, Assignment template) {
        EntityManager em = persistence.getEntityManager();
        Set<User> done = new HashSet<>();
        for (CardRole cr : newRoles) {
            if (cr.getUser() == null || !done.add(cr.getUser())) {
                continue;
            }
            if (assignmentsMap.containsKey(cr.getUser()) && !needCreateAssignmentForCardRole(cr, assignmentsMap, oldRoles)) {
                continue;
            }
            Assignment assignment = metadata.create(Assignment.class);
            assignment.setCard(template.getCard());
            assignment.setProc(template.getProc());
            assignment.setName(template.getName());
            assignment.setDescription(template.getDescription());
            assignment.setJbpmProcessId(template.getJbpmProcessId());
            assignment.setDueDate(template.getDueDate());
            assignment.setIteration(template.getIteration());
            assignment.setUser(cr.getUser());
            assignment.setCardRole(cr);
            em.persist(assignment);
            assignmentsMap.put(cr.getUser(), assignment);
            for (AssignmentListener listener : listeners) {
                listener.createAssignment(assignment, cr);
            }
        }
    }

    /** Whether the user of the role, who has assignments of the state, needs a new one: when the latest is finished. */
    protected boolean needCreateAssignmentForCardRole(CardRole cr, Multimap<User, Assignment> assignmentsMap, List<CardRole> oldRoles) {
        return Collections.max(assignmentsMap.get(cr.getUser()), BY_CREATE_TS_COMPARATOR).getFinished() != null;
    }

    /**
     * Removes the tray notifications the assignment's user had about its card when the assignment was finished (not
     * the ones its closing made, as "The participants of ... have changed").
     */
    protected void deleteNotification(Assignment assignment) {
        if (assignment.getCard() == null || assignment.getUser() == null) {
            return;
        }
        EntityManager em = persistence.getEntityManager();
        List<CardInfo> infos = em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card and ci.user.id = :user and ci.createTs < :finished",
                CardInfo.class)
                .setParameter("card", assignment.getCard().getId())
                .setParameter("user", assignment.getUser().getId())
                .setParameter("finished", assignment.getFinished())
                .getResultList();
        for (CardInfo info : infos) {
            em.remove(info);
        }
    }
}
