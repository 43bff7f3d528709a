/*
 * Handles two custom mobile actions on tasks: removing the current user from a task's observers,
 * or stopping their observer notifications. Name matching uses a fixed list, and request
 * validation only requires a state. The modification check requires a task with a process, a
 * matching state and permission from the task's access manager. executeAction then dispatches to
 * TaskWorker.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.custom;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManagerFactory;
import com.telsaria.thesis.shared.workflow.permission.TaskAccessManager;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(TaskManCustomActionHandler.NAME)
public class TaskManCustomActionHandler implements CustomActionHandler {

    public static final String NAME = "thesis_TaskManCustomActionsHandler";

    /**
     * Action names this handler claims. isApplicable matches them exactly, so a null or
     * differently cased name is not claimed.
     */
    public static final List<String> SUPPORTED_ACTION_NAMES = Lists.newArrayList("deleteFromObservers", "disableObserverNotifications");

    @Inject
    protected CardAccessManagerFactory cardAccessManagerFactory;

    @Inject
    protected TaskWorker taskWorker;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Messages messages;

    @Inject
    protected Persistence persistence;

    @Override
    public boolean isApplicable(String actionName) {
        return SUPPORTED_ACTION_NAMES.contains(actionName);
    }

    @Override
    public boolean isValidAction(MobileClientProcessAction action) {
        // Only the state is checked here; all other checks happen in
        // checkForUnresolvableModification.
        return action.getState() != null && !action.getState().isEmpty();
    }

    @Override
    public void checkForUnresolvableModification(Card card, MobileClientProcessAction action) {
        // Checks stop at the first failure: card type, then process presence, then state, then
        // stop-observing permission. executeAction casts to Task without a type check of its own.
        if (!(card instanceof Task)) {
            throw new UnresolvableConflictException(getMsg("CustomProcessAction.cardTypeIsNotSupported"));
        }

        if (card.getJbpmProcessId() == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.noCardProcess"));
        }

        // The card's trimmed state must contain the state the client sent. A null card state fails
        // before trimState is called.
        if (card.getState() == null || !WfUtils.trimState(card).contains(action.getState())) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.cardStateMismatch"));
        }

        String actionName = action.getActionName();
        // Both supported actions need the same permission, so one branch covers them.
        if ("deleteFromObservers".equals(actionName) || "disableObserverNotifications".equals(actionName)) {
            if (!isStopObservingAvailable((Task) card)) {
                throw new UnresolvableConflictException(getMsg("CustomProcessAction.actionCanNotBeExecuted"));
            }
        }

    }

    @Override
    public void executeAction(Card card, MobileClientProcessAction action) {

        String actionName = action.getActionName();
        Task task = (Task) card;
        // The user removed or silenced is the session's current-or-substituted user, not one named
        // in the request.
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        // A name matching neither branch does nothing; isApplicable keeps other names from
        // reaching this handler.
        if ("deleteFromObservers".equals(actionName)) {
            deleteFromObservers(task, user);
        } else if ("disableObserverNotifications".equals(actionName)) {
            disableObserverNotifications(task, user);
        }
    }

    protected void deleteFromObservers(Task task, User user) {
        taskWorker.removeFromObservers(task, user);
    }

    protected void disableObserverNotifications(Task task, User user) {
        taskWorker.stopObserving(task, user);
    }

    protected boolean isStopObservingAvailable(final Task task) {
        // Reloads the task in its own transaction with the taskWithRole view, so the access
        // manager works on that view's attributes regardless of what the passed instance had
        // loaded.
        Task reloadedTask = persistence.getTransaction().execute(new Transaction.Callable<Task>() {
            @Override
            public Task call(EntityManager em) {
                return (Task) em.reload((Entity) task, "taskWithRole");
            }
        });
        // Permission holds only when the factory returns a TaskAccessManager that allows stopping
        // observation; any other access manager type yields false. An empty map is passed as the
        // extra parameters.
        CardAccessManager cardAccessManager = cardAccessManagerFactory.getCardAccessManager(reloadedTask, Maps.newHashMap());
        return cardAccessManager instanceof TaskAccessManager
                && ((TaskAccessManager) cardAccessManager).isStopObservingAvailable();
    }

    protected String getMsg(String key) {
        return messages.getMessage(getClass(), key);
    }
}
