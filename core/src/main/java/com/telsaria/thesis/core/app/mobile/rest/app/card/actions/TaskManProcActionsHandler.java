/*
 * Adjusts the process actions of a task card in place and returns the same list. For each reassign
 * action (Assigned.Reassign or InWork.Reassign) it appends an "action" form field, whose options
 * are the reassign choices that ReassignWorker reports as available, each with a localized label.
 * When the access manager is a TaskAccessManager that allows stopping observation, it also appends
 * two observer actions to the end of the list.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProcessAction;
import com.telsaria.thesis.core.app.reassign.ReassignWorker;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.thesis.shared.workflow.permission.TaskAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(TaskManProcActionsHandler.NAME)
public class TaskManProcActionsHandler implements CardProcActionsHandler {

    public static final String NAME = PREFIX + "TaskManagement";

    @Inject
    protected ReassignWorker reassignWorker;
    @Inject
    protected Messages messages;

    @Override
    public List<CardProcessAction> getProcActions(Card card, CardAccessManager cardAccessManager,
                                                  List<CardProcessAction> actions) {
        // Only Task cards are accepted: any other card throws ClassCastException. A null action
        // list fails in the loops below.
        Task task = (Task)card;

        setReassignActionsFormParams(task, actions);
        addObserverActions(task, cardAccessManager, actions);

        return actions;
    }

    protected void setReassignActionsFormParams(Task task, List<CardProcessAction> actions) {
        for (CardProcessAction action : actions) {
            String name = action.getName();
            if (!("Assigned.Reassign".equals(name) || "InWork.Reassign".equals(name))) {
                continue;
            }

            // A new map is built for each matching action, so two reassign actions each get their
            // own field, and reassignWorker is queried once per match.
            Map<String, Object> reassignActionFieldParams = createReassignActionFieldParams(task);

            List<Map<String, Object>> formParams = action.getFormParams();
            // Missing form params get a new list attached to the action, so the added field is
            // kept on the action itself.
            if (formParams == null) {
                formParams = Lists.newArrayList();
                action.setFormParams(formParams);
            }
            formParams.add(reassignActionFieldParams);
        }
    }

    protected Map<String, Object> createReassignActionFieldParams(Task task) {
        List<String> availableActions = reassignWorker.getAvailableActions(task);

        List<Map<String, Object>> options = buildActionOptions(availableActions);

        Map<String, Object> actionFieldMap = Maps.newLinkedHashMap();
        actionFieldMap.put("name", "action");
        actionFieldMap.put("options", options);

        return actionFieldMap;
    }

    protected List<Map<String, Object>> buildActionOptions(List<String> availableActions) {
        List<Map<String, Object>> options = Lists.newArrayList();

        // Options always come out in this fixed order, whatever the order of availableActions, and
        // names not checked here are ignored. For example, [noChanges, addMeAsObserver] yields
        // addMeAsObserver, then noChanges.
        if (availableActions.contains("addMeAsObserver")) {
            Map<String, Object> addMeAsObserver = Maps.newHashMap();
            addMeAsObserver.put("name", "addMeAsObserver");
            addMeAsObserver.put("loc_name", getMessage("ReassignAction.addMeAsObserver"));
            options.add(addMeAsObserver);
        }

        if (availableActions.contains("addMeAsController")) {
            Map<String, Object> addMeAsController = Maps.newHashMap();
            addMeAsController.put("name", "addMeAsController");
            addMeAsController.put("loc_name", getMessage("ReassignAction.addMeAsController"));
            options.add(addMeAsController);
        }

        if (availableActions.contains("noChanges")) {
            Map<String, Object> noChanges = Maps.newHashMap();
            noChanges.put("name", "noChanges");
            noChanges.put("loc_name", getMessage("ReassignAction.noChanges"));
            options.add(noChanges);
        }

        return options;
    }

    protected void addObserverActions(Task task, CardAccessManager cardAccessManager, List<CardProcessAction> actions) {
        // This is false when the manager is not a TaskAccessManager, including when it is null,
        // since instanceof is false for null.
        boolean isStopObservingAvailable = cardAccessManager instanceof TaskAccessManager
                && ((TaskAccessManager) cardAccessManager).isStopObservingAvailable();

        if (!isStopObservingAvailable)
            return;

        // Both actions are appended after every existing action and carry only a name, with no
        // assignment id or form data.
        actions.add(createDeleteFromObserversAction());
        actions.add(createDisableObserverNotificationsAction());
    }

    protected CardProcessAction createDeleteFromObserversAction() {
        return new CardProcessAction().setName("deleteFromObservers");
    }

    protected CardProcessAction createDisableObserverNotificationsAction() {
        return new CardProcessAction().setName("disableObserverNotifications");
    }

    protected String getMessage(String key) {
        // Keys are resolved against getClass(), the runtime class, so a subclass changes where the
        // message keys are looked up.
        return messages.getMessage(getClass(), key);
    }
}
