/*
 * Builds the process menu actions for a set of selected cards. buildActions stores the datasource,
 * a new action list and extra parameters in fields, then internalBuildActions reloads the cards,
 * checks they share a state and process, and intersects the workflow actions offered by each
 * card's assignments into a list of common actions. Each common action becomes one menu action
 * bound to the cards and assignments that offer it. Subclasses decide applicability and can hook
 * in through applyActions, actionsPostProcessing, allowStart, the matching rule and the action
 * factory.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractProcessMenuBuilderAction implements ProcessMenuBuilderAction {

    @Inject
    protected Messages messages;
    @Inject
    protected DataService dataService;
    @Inject
    protected WfService wfService;
    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected UserSessionTools userSessionTools;

    protected CollectionDatasource collectionDatasource;
    protected List<Action> actions;
    protected ProcessMenuAdditionalParams processMenuAdditionalParams;
    /**
     * The reloaded cards of the current build, which replace the ones from the holder.
     */
    protected Set<Card> cards;
    protected boolean commonActionsSeeded;

    @Override
    public abstract boolean isApplicable(Card card);

    @Override
    public List<Action> buildActions(CollectionDatasource collectionDatasource,
                                     ProcessedCardsHolder processedCardsHolder,
                                     ProcessMenuAdditionalParams processMenuAdditionalParams) {
        // These fields are set before internalBuildActions runs because it and the hooks read
        // them.
        this.collectionDatasource = collectionDatasource;
        this.actions = new ArrayList<>();
        this.processMenuAdditionalParams = processMenuAdditionalParams;
        internalBuildActions(processedCardsHolder);
        return actions;
    }

    protected void internalBuildActions(ProcessedCardsHolder processedCardsHolder) {
        // Cards whose reload returns null are dropped, so the set can shrink or become empty.
        this.cards = reloadCards(processedCardsHolder.getCards(), collectionDatasource);

        if ((this.actions != null) && (this.actions.size() > 0)) {
            this.actions.clear();
        }

        // On failure the list is returned empty, without the placeholder action added at the end.
        if (!isPossibleToBuildActions())
            return;

        // Several cards are allowed only when the first card in the set has a running process.
        if ((this.cards.size() > 1) && !isMultipleActionAvailable()) {
            DocflowApp.getInstance().getWindowManager().showNotification(messages.getMessage(AbstractProcessMenuBuilderAction.class,
                    "processMenu.msg.disabled"), Frame.NotificationType.WARNING);
            return;
        }

        List<String> commonActions = new ArrayList<>();
        // Reset per build so the first card of this selection seeds the common list.
        commonActionsSeeded = false;
        Map<Card, Set<AssignmentInfo>> cardAssignmentInfoMap = new HashMap<>();

        for (Card card : this.cards) {
            Set<AssignmentInfo> infos = null;
            // Cards with a running process contribute their assignment actions; a null info set
            // leaves the card out of the intersection.
            if (card.getJbpmProcessId() != null) {
                infos = getAssignmentInfos(card);
                if (infos != null) {
                    List<String> actions = new ArrayList<>();
                    for (AssignmentInfo info : infos) {
                        actions.addAll(info.getActions());
                        // Called once per assignment with the list accumulated so far.
                        applyActions(card, actions);
                    }

                    // Common actions are the intersection across cards, e.g. {A,B} then {B,C}
                    // leaves {B}. Once seeded, an empty intersection stays empty.
                    formCommonActions(commonActions, actions);
                }
            } else if (card.getProc() != null && allowStart()) {
                // Cards that have a process but have not started it get this action appended
                // directly, without intersection, once per such card.
                commonActions.add("START_PROCESS_ACTION");
            }

            // New cards are kept even without assignments; other cards are kept only when they
            // have assignment info.
            if (WfUtils.isCardInState(card, "New") || (infos != null))
                cardAssignmentInfoMap.put(card, infos);
        }

        // The hook may change the common list before any menu action is made from it.
        actionsPostProcessing(commonActions);

        // Maps each common action to the cards and the assignment offering it; if several
        // assignments of a card match, the last one wins.
        Map<String, Map<Card, AssignmentInfo>> actionsWithCardAssignmentInfoMap = new HashMap<>();
        for (String commonAction : commonActions) {
            for (Map.Entry<Card, Set<AssignmentInfo>> entry : cardAssignmentInfoMap.entrySet()) {
                Card card = entry.getKey();
                Set<AssignmentInfo> infos = entry.getValue();
                if (infos != null) {
                    for (AssignmentInfo info : infos) {
                        List<String> actions = info.getActions();
                        if (actions != null) {
                            for (String action : actions)
                                if (isActionCommonAction(action, commonAction))
                                    actionsWithCardAssignmentInfoMap.computeIfAbsent(commonAction, k -> new HashMap<>()).put(card, info);
                        }
                    }
                } else {
                    // Cards without assignments get a menu action right away, bound to that card
                    // alone with a null assignment.
                    Map<Card, AssignmentInfo> map = new HashMap<>();
                    map.put(card, null);
                    processCommonAction(collectionDatasource, map, commonAction);
                }
            }
        }

        // Cards with assignments get one menu action per common action, in the order of the common
        // list.
        for (String commonAction : commonActions) {
            if (actionsWithCardAssignmentInfoMap.containsKey(commonAction))
                processCommonAction(collectionDatasource, actionsWithCardAssignmentInfoMap.get(commonAction), commonAction);
        }

        if ((this.actions != null) && (this.actions.size() == 0)) {
            // A do-nothing placeholder keeps the menu from being empty when no action was
            // produced.
            this.actions.add(new AbstractAction("empty") {
                @Override
                public void actionPerform(Component component) {
                }

                @Override
                public String getCaption() {
                    return AbstractProcessMenuBuilderAction.this.messages.getMessage(ProcessMenuBuilderAction.class, "action.Empty");
                }
            });
        }
    }

    protected Set<AssignmentInfo> getAssignmentInfos(Card card) {
        return wfService.getAssignmentInfos(card);
    }

    /**
     * The first list seeds the set; later lists narrow it.
     */
    protected void formCommonActions(List<String> commonActions, List<String> actions) {
        // If the first card offers no actions, the list is seeded empty and stays empty for every
        // later card.
        if (!commonActionsSeeded && commonActions.isEmpty()) {
            commonActions.addAll(actions);
        } else {
            commonActions.retainAll(actions);
        }
        commonActionsSeeded = true;
    }

    /**
     * Exact name match by default.
     */
    protected boolean isActionCommonAction(String action, String commonAction) {
        return action.equals(commonAction);
    }

    protected boolean allowStart() {
        return true;
    }

    protected Set<Card> reloadCards(Set<Card> cards, CollectionDatasource collectionDatasource) {
        Set<Card> reloadedCards = new HashSet<>();
        DataSupplier dataSupplier = collectionDatasource.getDataSupplier();
        for (Card card : cards) {
            // Each card is reloaded with the "edit" view through the datasource's data supplier.
            Card reloadedCard = (Card) dataSupplier.reload((Entity) card, "edit");
            if (reloadedCard != null) {
                reloadedCards.add(reloadedCard);
            }
        }

        return reloadedCards;
    }

    protected void applyActions(Card card, List<String> actions) {
    }

    protected void actionsPostProcessing(List<String> commonActions) {
    }

    protected void processCommonAction(CollectionDatasource collectionDatasource,
                                       Map<Card, AssignmentInfo> cardAssignmentInfoMap,
                                       String commonAction) {
        this.actions.add(createProcessMenuAction(cardAssignmentInfoMap, commonAction, collectionDatasource));
    }

    protected Action createProcessMenuAction(Map<Card, AssignmentInfo> cardAssignmentInfoMap,
                                             String actionName,
                                             CollectionDatasource collectionDatasource) {
        return new ProcessMenuAction(cardAssignmentInfoMap, actionName, collectionDatasource);
    }

    protected boolean isPossibleToBuildActions() {
        if (this.cards.isEmpty()) {
            return false;
        }
        // Taken from the set's iteration order, so any card may serve as the reference for the
        // state check.
        Card mainCard = this.cards.iterator().next();

        String procCode = null;
        // Every card must share the reference card's state, and every card with a running process
        // must share the process code of the first such card; cards without a running process skip
        // the code check.
        for (Card card : this.cards) {
            if (ObjectUtils.notEqual(mainCard.getState(), card.getState())) {
                DocflowApp.getInstance().getWindowManager().showNotification(getCardsNotEqualMessage(), Frame.NotificationType.WARNING);
                return false;
            }

            if ((card.getJbpmProcessId() != null) &&
                    (procCode == null)) {
                procCode = card.getProc().getCode();
                continue;
            }

            if ((card.getJbpmProcessId() != null) &&
                    (!procCode.equals(card.getProc().getCode()))) {
                DocflowApp.getInstance().getWindowManager().showNotification(getCardsNotEqualMessage(), Frame.NotificationType.WARNING);
                return false;
            }
        }

        return true;
    }

    public boolean isMultipleActionAvailable() {
        // Called only after isPossibleToBuildActions has confirmed that the set is not empty.
        return cards.iterator().next().getJbpmProcessId() != null;
    }

    public String getCardsNotEqualMessage() {
        return messages.getMessage(AbstractProcessMenuBuilderAction.class, "processMenu.msg.cardsNotEqual");
    }
}
