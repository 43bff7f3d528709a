/*
 * Builds the workflow action buttons for a card and lets callers find, disable or remove them
 * later. initActions clears the container and the infos map, then collects assignment infos from
 * getAssignmentInfos. These are a synthetic "main" info with save actions, the process assignments
 * merged by name, and a synthetic "reject" info with cancel and reassign. It filters their actions
 * by the optional CardAccessData from the frame context and adds one button per action. The lookup
 * methods then search the container's direct children, and registered listeners are notified once
 * the buttons exist.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.gui.processaction.CardAccessData;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class ActionsFrame extends AbstractFrame {

    /**
     * Assignment infos keyed by name, in insertion order. cleanInfos replaces the map on every
     * initActions, and it is null until the first call. Only infos passed through mergeInfo land
     * here, so getInfo never finds the synthetic main and reject infos.
     */
    protected Map<String, AssignmentInfo> infos;

    @Inject
    protected WfService wfs;

    @Inject
    protected Metadata metadata;

    /**
     * Appended to the action id to form each button's component id, so an action with id
     * SAVE_ACTION gets the button id SAVE_ACTION_BTN.
     */
    private static final String BTN_SUFFIX = "_BTN";

    /**
     * Screen parameters kept from init and handed to every process action built by
     * createDefaultAction and createDefaultStartProcessAction.
     */
    protected Map<String, Object> params;

    /**
     * Adding the same listener twice has no effect, and notification follows registration order.
     */
    protected Set<ActionFrameListener> listeners = new LinkedHashSet<>();

    /**
     * Target of every add, remove and search below; init points it at the frame itself.
     */
    protected ComponentContainer actionsContainer;

    /**
     * Applied to each button in addButton, so a change affects only buttons added afterwards.
     */
    protected String buttonsWidth = "100%";

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        this.params = params;
        this.actionsContainer = this;
    }


    /**
     * Searches the infos in insertion order and returns the first whose action list contains the
     * name exactly. Returns null when none matches or when initActions has not run yet.
     */
    public AssignmentInfo getInfo(String actionName) {
        if (infos != null) {
            for (AssignmentInfo info : infos.values()) {
                List<String> actions = info.getActions();
                if (actions != null) {
                    for (String action : actions) {
                        if (action.equals(actionName)) {
                            return info;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds everything from scratch, so it can be called again for the same card or another
     * one.
     */
    public void initActions(Card card, boolean descriptionVisible) {
        deleteActions();
        cleanInfos();

        List<AssignmentInfo> targetInfos = getAssignmentInfos(card);
        CardAccessData accessData = (CardAccessData) getContext().getParamValue("accessData");

        // Null lists mean no restriction: without access data every action is shown and enabled.
        List<String> visibleActions = accessData == null ? null : accessData.getVisibleActions(card);
        List<String> enabledActions = accessData == null ? null : accessData.getEnabledActions(card);

        for (AssignmentInfo info : targetInfos) {
            if (info != null && CollectionUtils.isNotEmpty(info.getActions())) {
                if (descriptionVisible) {
                    createWfInfoDescription(info);
                }

                // Copied so that retainAll filters only this button list and leaves the info's own
                // actions untouched. For example, actions [SAVE_ACTION, SAVE_AND_CLOSE_ACTION]
                // with visible actions [SAVE_ACTION] yield one button.
                List<String> actions = new ArrayList<>(info.getActions());

                if (visibleActions != null) {
                    actions.retainAll(visibleActions);
                }

                for (String actionName : actions) {
                    Action action = createAction(card, actionName);
                    // An action that is visible but not listed as enabled still gets a button,
                    // only a disabled one.
                    if (enabledActions != null && !enabledActions.contains(actionName)) {
                        action.setEnabled(false);
                    }

                    String style = getStyleName(info, card, actionName);

                    Button button = createActionButton(action, style);
                    addButton(button);
                }
            }
        }

        // Runs only after all buttons are in place, so listeners can look up or remove buttons by
        // action id.
        fireActionsInitialized();
    }

    protected Button createActionButton(Action action, String style) {
        Button button = AppConfig.getFactory().createComponent(Button.class);
        button.setAction(action);
        button.setId(action.getId() + BTN_SUFFIX);

        if (style != null) {
            button.setStyleName(style);
        }

        return button;
    }

    /**
     * When the info belongs to a different card than the one shown, the style comes from that
     * card's form manager chain; otherwise it comes from the shown card's chain. The value is the
     * chain's common "style" parameter and may be null.
     */
    protected String getStyleName(AssignmentInfo info, Card card, String actionName) {
        FormManagerChain managerChain;
        if (info.getCard() != null && !card.equals(info.getCard())) {
            managerChain = FormManagerChain.getManagerChain(info.getCard(), actionName);
        } else {
            managerChain = FormManagerChain.getManagerChain(card, actionName);
        }
        return (String) managerChain.getCommonParams().get("style");
    }

    /**
     * The order of the result is the order of the buttons: main, process assignments, the access
     * data's own assignment, then reject. This method must run after cleanInfos, because mergeInfo
     * writes into infos.
     */
    protected List<AssignmentInfo> getAssignmentInfos(Card card) {
        CardAccessData accessData = (CardAccessData) getContext().getParamValue("accessData");

        List<AssignmentInfo> infoList = new ArrayList<>();

        AssignmentInfo mainInfo = createCustomAssignmentInfo(card, "main");
        if (mainInfo != null) {
            infoList.add(mainInfo);
            addBaseActions(accessData, mainInfo);
        }

        // Only a card with a jbpm process id gets assignment, cancel and reassign actions.
        // Otherwise at most a start action is added.
        if (card.getJbpmProcessId() != null) {
            // Assignments come from the access data when it is present, and from the workflow
            // service otherwise.
            Collection assignmentInfos = accessData == null ? wfs.getAssignmentInfos(card) : accessData.getAssignmentInfos();
            for (Object obj : assignmentInfos) {
                AssignmentInfo info = (AssignmentInfo) obj;
                // An assignment whose name was already seen is folded into the earlier info
                // instead of getting its own entry.
                if (mergeInfo(info) == null) {
                    infoList.add(info);
                }
            }

            AssignmentInfo accessDataInfo;
            if (accessData != null && (accessDataInfo = accessData.getAssignmentInfo()) != null) {
                if (mergeInfo(accessDataInfo) == null) {
                    infoList.add(accessDataInfo);
                }
            }

            AssignmentInfo rejectInfo = createCustomAssignmentInfo(card, "reject");
            if (rejectInfo != null) {
                infoList.add(rejectInfo);
                // Cancel is offered unless the card is already in the Canceled state. It also
                // requires that the access data allows it or is absent.
                if (!WfUtils.isCardInState(card, "Canceled")
                        && (accessData == null || accessData.getCancelProcessEnabled()))
                    rejectInfo.getActions().add("CANCEL_PROCESS_ACTION");

                // Reassign needs access data with reassign info, so without access data it is
                // never added.
                if (accessData != null && accessData.getReassignInfo() != null)
                    rejectInfo.getActions().add("REASSIGN_ACTION");
            }
        } else {
            // Start process is offered only for a card that has a process set but no jbpm process
            // id.
            if (mainInfo != null && card.getProc() != null) {
                if ((accessData == null || accessData.getStartProcessEnabled()))
                    mainInfo.getActions().add("START_PROCESS_ACTION");
            }
        }
        return infoList;
    }

    /**
     * Both save actions are added when access data is absent; otherwise each one follows its own
     * flag. Save-and-close is added first, so its button comes before the save button.
     */
    protected void addBaseActions(CardAccessData accessData, AssignmentInfo mainInfo) {
        if (accessData == null || accessData.getSaveAndCloseEnabled()) {
            mainInfo.getActions().add("SAVE_AND_CLOSE_ACTION");
        }
        if (accessData == null || accessData.getSaveEnabled()) {
            mainInfo.getActions().add("SAVE_ACTION");
        }
    }

    /**
     * For a name seen for the first time, stores the info and returns null, which tells the caller
     * to add it to the list. For a repeated name, appends only the actions the stored info lacks
     * and returns the stored info. For example, stored [A, B] plus new [B, C] leaves the stored
     * info as [A, B, C].
     */
    protected AssignmentInfo mergeInfo(AssignmentInfo info) {
        AssignmentInfo oldInfo = infos.get(info.getName());
        if (oldInfo == null) {
            infos.put(info.getName(), info);
        } else {
            oldInfo.getActions().addAll(CollectionUtils.subtract(info.getActions(), oldInfo.getActions()));
        }
        return oldInfo;
    }

    /**
     * Wraps a new, unsaved Assignment that carries only a name and the card; this builds the
     * synthetic main and reject infos. Subclasses can override createAssignmentInfo to change the
     * wrapper.
     */
    protected AssignmentInfo createCustomAssignmentInfo(Card card, String name) {
        Assignment baseAssignment = metadata.create(Assignment.class);
        baseAssignment.setName(name);
        baseAssignment.setCard(card);
        return createAssignmentInfo(baseAssignment);
    }

    protected AssignmentInfo createAssignmentInfo(Assignment assignment) {
        return new AssignmentInfo(assignment);
    }

    protected void deleteActions() {
        actionsContainer.removeAll();
    }

    protected void cleanInfos() {
        infos = new LinkedHashMap<>();
    }

    /**
     * An info without a description adds nothing. The description is a message key resolved in the
     * messages pack of the info card's process, so the info must carry a card with a process. It
     * appears as a read-only three-row area above that info's buttons.
     */
    protected void createWfInfoDescription(AssignmentInfo info) {
        if (info.getDescription() != null) {
            TextArea infoDescription = AppConfig.getFactory().createComponent(TextArea.class);
            infoDescription.setRows(3);
            infoDescription.setWidth("100%");
            infoDescription.setEditable(false);
            infoDescription.setValue(AppBeans.get(MessageTools.class).loadString(info.getCard().getProc().getMessagesPack(),
                    info.getDescription()));

            actionsContainer.add(infoDescription);
        }
    }

    public void addButton(Component button) {
        if (button == null)
            return;
        button.setWidth(getButtonsWidth());
        actionsContainer.add(button);
    }

    public void removeButton(Component button) {
        if (button == null)
            return;
        actionsContainer.remove(button);
    }

    /**
     * A plain button is removed together with its action. In a popup button only the matching
     * action is dropped, and the popup itself is removed once it has no actions left. Returns the
     * removed action, or null when no component holds it.
     */
    public Action removeButtonAction(String actionId) {
        Action target = null;

        Component component = getComponentByAction(actionId);
        if (component instanceof Button) {
            target = ((Button) component).getAction();
            removeButton(component);
        } else if (component instanceof PopupButton) {
            PopupButton popupButton = (PopupButton) component;
            target = popupButton.getAction(actionId);
            if (target != null) {
                popupButton.removeAction(target);
                if (CollectionUtils.isEmpty(popupButton.getActions())) {
                    removeButton(popupButton);
                }
            }
        }

        return target;
    }

    /**
     * Runs the same search as getComponentByAction but returns the action and leaves the container
     * unchanged. The first match wins.
     */
    public Action getButtonAction(String actionId) {
        for (Component component : actionsContainer.getComponents()) {
            if (component instanceof Button) {
                Button button = (Button) component;
                if (button.getAction() != null && actionId.equals(button.getAction().getId())) {
                    return button.getAction();
                }
            } else if (component instanceof PopupButton) {
                PopupButton popupButton = (PopupButton) component;

                if (CollectionUtils.isNotEmpty(popupButton.getActions())) {
                    for (Action action : popupButton.getActions()) {
                        if (actionId.equals(action.getId())) {
                            return action;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first button or popup button, in container order, that holds an action with the
     * given id. Other components, such as description areas, are skipped.
     */
    protected Component getComponentByAction(String actionId) {
        for (Component component : actionsContainer.getComponents()) {
            if (component instanceof Button) {
                Button button = (Button) component;
                if (button.getAction() != null && actionId.equals(button.getAction().getId())) {
                    return button;
                }
            } else if (component instanceof PopupButton) {
                PopupButton popupButton = (PopupButton) component;

                if (CollectionUtils.isNotEmpty(popupButton.getActions())) {
                    for (Action action : popupButton.getActions()) {
                        if (actionId.equals(action.getId())) {
                            return popupButton;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * REASSIGN_ACTION and START_PROCESS_ACTION get dedicated action classes; every other name
     * becomes a generic process action.
     */
    protected Action createAction(Card card, String actionName) {
        if ("REASSIGN_ACTION".equals(actionName)) {
            return createReassignAction(card);
        } else {
            if ("START_PROCESS_ACTION".equals(actionName)) {
                return createDefaultStartProcessAction(card, actionName);
            } else {
                return createDefaultAction(card, actionName);
            }
        }
    }

    /**
     * Returns null without access data. The action is visible only when the current user may
     * reassign, and it uses the access data's reassignment strategy.
     */
    protected Action createReassignAction(Card card) {
        CardAccessData accessData = (CardAccessData) getContext().getParamValue("accessData");
        if (accessData == null) {
            return null;
        }
        ReassignAction reassignAction = createReassignAction(card, this);
        reassignAction.setVisible(accessData.isReassignButtonVisibleForCurrentUser(accessData.getReassignInfo()));
        reassignAction.setReassignmentStrategy(accessData.getReassignmentStrategy());
        return reassignAction;
    }

    protected ReassignAction createReassignAction(Card card, ActionsFrame actionsFrame) {
        return new ReassignActionOnActionsFrame(card, actionsFrame);
    }

    protected Action createDefaultAction(Card card, String actionName) {
        return new ThesisProcessAction(card, actionName, this, params);
    }

    protected Action createDefaultStartProcessAction(Card card, String actionName) {
        return new DefaultStartProcessAction(card, actionName, this, params);
    }

    /**
     * Description areas do not count, and neither does a button without an action or a popup
     * without actions.
     */
    public boolean hasActions() {
        for (Component component : actionsContainer.getComponents()) {
            if ((component instanceof Button && ((Button) component).getAction() != null)
                    || (component instanceof PopupButton && CollectionUtils.isNotEmpty(((PopupButton) component).getActions()))) {
                return true;
            }
        }
        return false;
    }

    public void addListener(ActionFrameListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ActionFrameListener listener) {
        listeners.remove(listener);
    }

    protected void fireActionsInitialized() {
        for (ActionFrameListener listener : listeners) {
            listener.actionsInitialized(this);
        }
    }

    public String getButtonsWidth() {
        return buttonsWidth;
    }

    public void setButtonsWidth(String buttonsWidth) {
        this.buttonsWidth = buttonsWidth;
    }

    public static interface ActionFrameListener {
        void actionsInitialized(ActionsFrame actionsFrame);
    }

    /**
     * Reassign action whose caption comes from the reassignment strategy when one is set.
     */
    public static class ReassignActionOnActionsFrame extends ReassignAction {
        public ReassignActionOnActionsFrame(Card card, ActionsFrame actionsFrame) {
            super(card, actionsFrame);
        }

        @Override
        public String getCaption() {
            if (reassignmentStrategy != null)
                return reassignmentStrategy.getReassignButtonCaption();
            else
                return super.getCaption();
        }

    }

    public static class DefaultStartProcessAction extends ThesisProcessAction {
        public DefaultStartProcessAction(Card card, String actionName, ActionsFrame frame, Map<String, Object> params) {
            super(card, actionName, frame, params);
        }

        @Override
        protected void handleActionStart(FormManagerChain managerChain, Map<String, Object> formManagerParams) {
            // When the check fails, the start is dropped and the base handling never runs.
            if ( !validateCardBeforeStartProc(card)) return;
            super.handleActionStart(managerChain, formManagerParams);
        }

        /**
         * Shows an error notification and returns false when the editing service reports active
         * sessions for the card; otherwise returns true.
         */
        protected boolean validateCardBeforeStartProc(Card card) {
            ExternalDocEditingService externalDocEditingService = (ExternalDocEditingService) AppBeans.get("thesis_ExternalDocEditingService");
            // если существуют активные online-редактирующие сеансы
            if (externalDocEditingService.isActiveSessionsExists(card)) {
                String msg = messages.getMessage(getClass(), "isCardWithActiveOnlineEditingSessionsWarning");
                wmp.get().showNotification(msg, Frame.NotificationType.ERROR);
                return false;
            }
            return true;
        }
    }
}
