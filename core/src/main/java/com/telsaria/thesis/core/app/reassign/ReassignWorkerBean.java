/*
 * Works out which extra add-me actions a task offers the current user and reassigns a role on a
 * set of cards. getAvailableActions checks that the current or substituted user is a current actor
 * of a task not self-assigned, then offers observer or controller actions by session role and by
 * whether a matching card role already exists. reassign gives one role to the new user on each
 * card in a single transaction, may add the current user in the role mapped from the chosen
 * action, and deletes the old user's notifications.
 */
package com.telsaria.thesis.core.app.reassign;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(ReassignWorker.NAME)
public class ReassignWorkerBean implements ReassignWorker {

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected TaskWorker taskWorker;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected WfWorkerAPI wfWorkerAPI;

    @Override
    public List<String> getAvailableActions(Task task) {
        List<String> availableActions = Lists.newArrayList();

        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        // Both add-me actions require that the user is not the self-assigned performer and is
        // among the task's current actors.
        if (!taskWorker.isSelfAssignedTask(task, currentUser)
                && taskWorker.getCurrentTaskActors(task).contains(currentUser)) {

            if (isAddMeAsObserverActionAvailable(task)) {
                availableActions.add("addMeAsObserver");
            }
            if (isAddMeAsControllerActionAvailable(task)) {
                availableActions.add("addMeAsController");
            }
        }

        // noChanges is appended only after at least one add-me action, so the list is either empty
        // or ends with noChanges.
        if (!availableActions.isEmpty()) {
            availableActions.add("noChanges");
        }

        return availableActions;
    }

    @Override
    public boolean reassign(final Collection<Card> cards,
                            final String roleCode,
                            final User newUser,
                            final String addMeAction) {

        // The current user and the role code to add are resolved once, then every card is handled
        // inside this one transaction.
        persistence.getTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
                String procRoleCode = getProcRoleByAction(addMeAction);
                for (Card card : cards) {

                    // For a Task the role is found by code alone; for any other card it must also
                    // belong to the current user. A matching role must exist, since its user is
                    // read at once.
                    CardRole role = loadCardRole(card, roleCode, card instanceof Task ? null : currentUser);
                    User oldUser = role.getUser();
                    role.setUser(newUser);
                    em.merge(role);

                    // Only addMeAsController and addMeAsObserver map to a role code; any other
                    // action, noChanges included, adds no role.
                    if (procRoleCode != null) {
                        CardRole cardRole = createCardRole(card, procRoleCode, currentUser);
                        em.persist(cardRole);
                    }

                    // Notifications are deleted for the previous holder, read before the role was
                    // given to the new user.
                    wfWorkerAPI.deleteNotifications(card, oldUser);
                }
            }
        });
        return true;
    }

    protected CardRole createCardRole(Card card, String procRoleCode, User user) {
        // The process role is looked up by code in the card's process; the new card role copies
        // its code from it.
        ProcRole procRole = loadProcRole(card, procRoleCode);
        CardRole cardRole = loadCardRole(card, procRoleCode, null);

        CardRole newCardRole = metadata.create(CardRole.class);
        newCardRole.setCard(card);
        newCardRole.setProcRole(procRole);
        newCardRole.setCode(procRole.getCode());
        newCardRole.setUser(user);
        // reuse the sort order of an existing role with the same code
        newCardRole.setSortOrder(cardRole != null && cardRole.getSortOrder() != null ? cardRole.getSortOrder() : 0);
        return newCardRole;
    }

    protected String getProcRoleByAction(String action) {
        if ("addMeAsController".equals(action)) {
            return "30-Controller";
        } else if ("addMeAsObserver".equals(action)) {
            return "90-Observer";
        }
        return null;
    }

    /**
     * Offered when the session has the task_observer role and the current user holds no observer
     * role on the task yet.
     */
    protected boolean isAddMeAsObserverActionAvailable(Task task) {
        return userSessionTools.isSessionUserInRole(userSessionSource.getUserSession(), "task_observer")
                && loadCardRole(task, "90-Observer",
                userSessionSource.getUserSession().getCurrentOrSubstitutedUser()) == null;
    }

    protected boolean isAddMeAsControllerActionAvailable(Task task) {
        // Unlike the observer check, an existing controller held by any user hides this action.
        return userSessionTools.isSessionUserInRole(userSessionSource.getUserSession(), "task_controller")
                && loadCardRole(task, "30-Controller", null) == null;
    }

    /**
     * The user condition is added only when a user is given; with null, any holder of the code
     * matches. The first match, loaded with the reassignmentcardrole view, or null, is returned
     * from its own transaction.
     */
    protected CardRole loadCardRole(final Card card, final String procRoleCode, final User user) {
        return persistence.createTransaction().execute(new Transaction.Callable<CardRole>() {
            @Override
            public CardRole call(EntityManager em) {
                String queryString = "select cr from wf$CardRole cr where cr.card.id = :cardId and cr.code = :code";
                if (user != null) {
                    queryString += " and cr.user.id = :userId";
                }
                TypedQuery<CardRole> query = em
                        .createQuery(queryString, CardRole.class)
                        .setParameter("cardId", card.getId()).setParameter("code", procRoleCode);
                if (user != null) {
                    query.setParameter("userId", user.getId());
                }

                query.setViewName("reassignmentcardrole");

                return query.getFirstResult();
            }
        });
    }

    /**
     * Returns the first process role with the given code in the card's process, queried in its own
     * transaction.
     */
    protected ProcRole loadProcRole(final Card card, final String procRoleCode) {
        return persistence.createTransaction().execute(new Transaction.Callable<ProcRole>() {
            @Override
            public ProcRole call(EntityManager em) {
                return em.createQuery("select pr from wf$ProcRole pr " +
                        "where pr.code = :procRoleCode and pr.proc.id = :proc", ProcRole.class)
                        .setParameter("proc", card.getProc())
                        .setParameter("procRoleCode", procRoleCode)
                        .getFirstResult();
            }
        });
    }
}
