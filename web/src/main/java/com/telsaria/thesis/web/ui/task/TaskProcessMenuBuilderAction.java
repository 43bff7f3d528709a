/*
 * Builds the process-action menu for selected Task cards on top of the generic card menu builder.
 * Reloaded cards in the Finished, Canceled or FinishedByInitiator states are dropped. Each card's
 * actions are cut to those the task process actions manager marks visible. A multi-card menu loses
 * the start-date change when its first card is in DelayedStart. The NotCompleted transitions out
 * of Assigned or InWork are replaced by one ReturnToInitiatorAction per key, and each of these
 * stores a comment template in the process variables before it runs the transition.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.global.RemoteException;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManager;
import com.telsaria.thesis.web.ui.common.processmenu.AbstractProcessMenuBuilderAction;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAction;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.exception.WorkflowException;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of NAME a new instance, so the inherited cards and actions
 * fields are not shared between menus.
 */
@Component(TaskProcessMenuBuilderAction.NAME)
@Scope("prototype")
public class TaskProcessMenuBuilderAction extends AbstractProcessMenuBuilderAction {

    public static final String NAME = "thesis_TaskProcessMenuBuilderAction";

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    @Qualifier("ts_taskProcessActionsManager")
    protected CardProcessActionsManager<Card> cardProcessActionsManager;

    @Override
    protected Set<Card> reloadCards(Set<Card> cards, CollectionDatasource collectionDatasource) {
        final Set<Card> result = super.reloadCards(cards, collectionDatasource);
        // The filter removes entries from the set that the superclass returned, in place, so that
        // set must support removal.
        filterFinishedTasks(result);
        return result;
    }

    protected void filterFinishedTasks(Set<Card> result) {
        // Entries are removed through the iterator while looping, which avoids the
        // ConcurrentModificationException that Set.remove inside a for-each would raise.
        Iterator<Card> iterator = result.iterator();
        while (iterator.hasNext()) {
            Card next = iterator.next();
            if (WfUtils.isCardInStateList(next, "Finished", "Canceled", "FinishedByInitiator"))
                iterator.remove();
        }
    }

    @Override
    protected void applyActions(Card card, List<String> actions) {
        super.applyActions(card, actions);
        // retainAll keeps the superclass order and drops every action the manager does not list as
        // visible, e.g. [A, B, C] against visible [C, A] leaves [A, C].
        List<String> visibleActions = cardProcessActionsManager.getVisibleActions(card, getAssignmentInfos(card));
        actions.retainAll(visibleActions);
    }

    @Override
    public boolean isApplicable(Card card) {
        // The method returns false for every card that is not a Task.
        return card instanceof Task;
    }

    @Override
    public boolean isMultipleActionAvailable() {
        // The decision uses only the first selected card, so cards must be non-empty or next()
        // throws NoSuchElementException. Multi-card actions are also barred when that card is
        // NotCompleted or Refused.
        Card mainCard = cards.iterator().next();
        return super.isMultipleActionAvailable() &&
                !TaskState.NotCompleted.getId().equals(mainCard.getState()) &&
                !TaskState.Refused.getId().equals(mainCard.getState());
    }

    @Override
    public String getCardsNotEqualMessage() {
        return messages.getMessage(TaskProcessMenuBuilderAction.class, "processMenu.msg.tasksNotEqual");
    }

    @Override
    protected void actionsPostProcessing(List<String> commonActions) {
        super.actionsPostProcessing(commonActions);
        Card mainCard = cards.iterator().next();
        // The start-date change is removed only when more than one card is selected and the first
        // is in DelayedStart; a single DelayedStart task keeps it.
        if (cards.size() > 1 && WfUtils.isCardInState(mainCard, "DelayedStart"))
            commonActions.remove("DelayedStart.ChangeStartDate");
    }

    @Override
    protected void processCommonAction(CollectionDatasource collectionDatasource, Map<Card, AssignmentInfo> cardAssignmentInfoMap, String commonAction) {
        Card mainCard = cards.iterator().next();
        // Each NotCompleted transition expands into one entry per id, e.g. "InWork.NotCompleted"
        // yields entries named "InWork.NotCompleted.RequestPostponement" and
        // "InWork.NotCompleted.RequestPrecise". Every other action goes to the superclass.
        if (commonAction.equals("Assigned.NotCompleted") || commonAction.equals("InWork.NotCompleted")) {
            for (String key : getReturnToInitiatorActionIds()) {
                Action action = createReturnToInitiatorAction(cardAssignmentInfoMap, commonAction, collectionDatasource, key);
                actions.add(action);
            }
        } else {
            super.processCommonAction(collectionDatasource, cardAssignmentInfoMap, commonAction);
        }
    }

    /**
     * A new list is built on each call, and the ids also serve as message keys for the caption and
     * the comment template.
     */
    protected List<String> getReturnToInitiatorActionIds() {
        List<String> actionIds = new ArrayList<>();
        actionIds.add("RequestPostponement");
        actionIds.add("RequestPrecise");
        return actionIds;
    }

    /**
     * This is a factory hook, so an override can supply its own ReturnToInitiatorAction subclass.
     */
    protected ReturnToInitiatorAction createReturnToInitiatorAction(Map<Card, AssignmentInfo> cardAssignmentInfoMap,
                                                                     String commonAction, CollectionDatasource collectionDatasource, String key) {
        return new ReturnToInitiatorAction(cardAssignmentInfoMap, commonAction, collectionDatasource, key);
    }

    public static class ReturnToInitiatorAction extends ProcessMenuAction {
        private static final long serialVersionUID = -8139094196131593381L;

        protected String key;

        public ReturnToInitiatorAction(Map<Card, AssignmentInfo> cardAssignmentInfoMap, String actionName,
                                       CollectionDatasource collectionDatasource, String key) {
            // The combined name is passed together with the plain transition name, e.g.
            // "Assigned.NotCompleted" with the key "RequestPrecise" gives
            // "Assigned.NotCompleted.RequestPrecise".
            super(cardAssignmentInfoMap, actionName + "." + key, actionName, collectionDatasource);
            this.key = key;
        }

        @Override
        public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
            try {
                // The template is read from the process message pack under key + "Comment", e.g.
                // "RequestPostponementComment", and is stored as "commentTemplate" before
                // super.actionPerform runs the transition.
                final String commentTemplate = messages.getMessage(card.getProc().getMessagesPack(), key + "Comment");
                wfService.setProcessVariables(card, Collections.singletonMap("commentTemplate", commentTemplate));
                super.actionPerform(component);
            } catch (RemoteException ex) {
                // A jBPM exception as first cause is reported as NO_ACTIVE_EXECUTION; any other
                // RemoteException is rethrown.
                if ((ex.getCauses().size() > 0) && ("org.jbpm.api.JbpmException".equals(ex.getCauses().get(0).getClassName())) ) {
                    throw new WorkflowException(WorkflowException.Type.NO_ACTIVE_EXECUTION, ex.getCauses().get(0).getMessage());
                }
                throw ex;
            }
        }

        @Override
        public String getCaption() {
            // The caption is the key looked up in the process message pack, so each key needs an
            // entry there.
            return messages.getMessage(card.getProc().getMessagesPack(), key);
        }
    }
}
