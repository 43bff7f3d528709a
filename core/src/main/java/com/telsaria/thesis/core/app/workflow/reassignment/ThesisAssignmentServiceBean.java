/*
 * Extends the workflow assignment service with notifications and rules for reassigning card
 * participants. At startup it adds a listener to the inherited listener list. Each assignment
 * creation notifies the new role's user through the notification matrix, and each closing sends a
 * participants-changed notice and deletes the assignment's notification.
 * needCreateAssignmentForCardRole decides whether a changed role needs a fresh assignment by
 * comparing it with the user's latest assignment and with the previous roles.
 */
package com.telsaria.thesis.core.app.workflow.reassignment;

import com.google.common.collect.Multimap;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.app.WfAssignmentServiceBean;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

public class ThesisAssignmentServiceBean extends WfAssignmentServiceBean {

    @Inject
    protected WfEngineAPI wfEngineAPI;
    @Inject
    protected ReassignmentNotificationTools reassignmentNotificationTools;

    @PostConstruct
    protected void init() {
        // This runs after injection, so the listener is added only once the inherited and injected
        // fields are set.
        listeners.add(new AssignmentListener() {
            @Override
            public void createAssignment(Assignment assignment, CardRole cr) {
                doCreateAssignment(assignment, cr);
            }

            @Override
            public void closeAssignment(Assignment assignment, CardRole cr) {
                doCloseAssignment(assignment, cr);
            }
        });
    }

    protected void doCreateAssignment(Assignment assignment, CardRole cr) {
        // The acting user is not told about their own assignment; a role without a user differs
        // from the current user and is still passed on.
        if (!userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(cr.getUser()))
            notificationMatrixAPI.notifyCardRole(assignment.getCard(), cr, "Reassign", assignment);
    }

    protected void doCloseAssignment(Assignment assignment, CardRole cr) {
        reassignmentNotificationTools.sendParticipantsChangedNotification(assignment.getCard(), cr.getUser());
        deleteNotification(assignment);
    }

    protected boolean needCreateAssignmentForCardRole(CardRole newRole, Multimap<User, Assignment> assignmentsMap, List<CardRole> oldRoles) {
        // The map must hold at least one assignment for the new role's user, otherwise
        // Collections.max throws NoSuchElementException.
        Assignment lastAssignment = Collections.max(assignmentsMap.get(newRole.getUser()), BY_CREATE_TS_COMPARATOR);
        CardRole sameLevelAndUserOldRole = getSameSortOrderAndUserOldCardRole(oldRoles, newRole);
        // Example: a new role for user U at sort order 2, with no old role of U at order 2 and the
        // latest assignment's role at order 1, gives true. With that role at order 2, the answer
        // depends on whether the assignment is finished.
        if (sameLevelAndUserOldRole == null && (!lastAssignment.getCardRole().getSortOrder().equals(newRole.getSortOrder()))) {
            return true;
        }
        return lastAssignment.getFinished() != null;
    }

    protected CardRole getSameSortOrderAndUserOldCardRole(List<CardRole> oldRoles, CardRole newRole){
        if (CollectionUtils.isEmpty(oldRoles) || newRole == null)
            return null;
        for (CardRole oldRole : oldRoles){
            if (sameOrderAndUserRoles(oldRole, newRole))
                return oldRole;
        }
        return null;
    }

    protected boolean sameOrderAndUserRoles(CardRole oldRole, CardRole newRole){
        if (oldRole.getUser() == null || newRole.getUser() == null)
            return false;
        return oldRole.getUser().equals(newRole.getUser()) && oldRole.getSortOrder().equals(newRole.getSortOrder());
    }

    protected List<Assignment> loadAssignmentsByState(Card card, String state) {

        EntityManager em = persistence.getEntityManager();

        Class<Assignment> assignmentEffectiveClass = metadata.getExtendedEntities().getEffectiveClass(Assignment.class);

        TypedQuery<Assignment> q = em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card and a.name = :state",
                assignmentEffectiveClass
        ).setParameter("card", card)
                .setParameter("state", state)
                .setView(assignmentEffectiveClass, "reassignment");
        return q.getResultList();
    }
}
