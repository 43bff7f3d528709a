/*
 * Adjusts the buttons of a task editor's ActionsFrame for the current or substituted user. The
 * constructor requires the editor's item to be a Task, looks up services from AppBeans by name and
 * works out once whether the task is self-assigned. When the frame reports its actions
 * initialized, the listener replaces the standard reassign buttons. It groups the
 * return-to-initiator and refuse transitions under one popup and adds a stop-observing popup, each
 * gated by role and state checks. Return-to-initiator actions first store a comment template
 * through setProcessVariables and only then run their workflow transition.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.thesis.gui.processaction.task.TaskAccessData;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.ThesisProcessAction;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TaskActionsFrameListener implements ActionsFrame.ActionFrameListener {

    protected Task task;
    protected Window.Editor editor;
    protected TaskAccessData accessData;

    protected WfService wfService;
    protected UserSessionSource userSessionSource;
    protected UserSessionTools userSessionTools;
    protected Messages messages;
    protected OrgStructureService orgStructureService;
    protected UserSession userSession;
    protected TaskmanService taskmanService;

    /**
     * Computed once in the constructor. For self-assigned tasks, neither the reassign button nor
     * the return-to-initiator popup is added.
     */
    protected boolean isSelfAssignedTask;

    public TaskActionsFrameListener(final Window.Editor editor, final TaskAccessData accessData) {
        this.editor = editor;
        // Checked before the cast, so a null editor or a non-task item fails with a
        // DevelopmentException instead of a NullPointerException or ClassCastException.
        checkWindow();
        this.task = (Task) editor.getItem();
        this.accessData = accessData;
        wfService = AppBeans.get("workflow_WfService");
        userSessionSource = AppBeans.get("cuba_UserSessionSource");
        userSession = userSessionSource.getUserSession();
        userSessionTools = AppBeans.get("thesis_UserSessionTools");
        messages = AppBeans.get("cuba_Messages");
        orgStructureService = (OrgStructureService) AppBeans.get("thesis_OrgStructureService");
        taskmanService = (TaskmanService) AppBeans.get("taskman_TaskmanService");

        // Uses the current or substituted user, matching the role checks through userSessionTools.
        isSelfAssignedTask = taskmanService.isSelfAssignedTask(task, userSession.getCurrentOrSubstitutedUser());

    }

    protected void checkWindow() {
        if (editor != null) {
            Entity item = editor.getItem();
            if (item instanceof Task) {
                return;
            }
        }
        throw new DevelopmentException("An entity must be an instance of '" + Task.class + "'");
    }

    @Override
    public void actionsInitialized(ActionsFrame frame) {
        // The order of these calls sets the order in which the new buttons are handed to
        // addButton.
        createReassignActions(frame);
        createReturnToInitiatorActions(frame);
        createStopObservingActions(frame);
    }

    protected void createReturnToInitiatorActions(final ActionsFrame actionsFrame) {
        // These two are removed even when the popup below is not built, so disabled or
        // self-assigned cases lose them entirely.
        actionsFrame.removeButtonAction("InWork.NotCompleted");
        actionsFrame.removeButtonAction("Assigned.NotCompleted");

        if (isReturnToInitiatorEnabled()) {
            // One map is fetched and shared by every action in the popup. Each action writes its
            // own "commentTemplate" into this same map before storing it.
            final Map<String, Object> processVariables = wfService.getProcessVariables(task);

            if (!isSelfAssignedTask) {
                final PopupButton toInitiatorButton =
                        AppConfig.getFactory().createComponent(PopupButton.class);

                toInitiatorButton.setId("returnToInitiatorBtn");
                toInitiatorButton.setStyleName("wf-failure");
                toInitiatorButton.setCaption(
                        messages.getMessage(task.getProc().getMessagesPack(), "ReturnToInitiator"));

                // The trimmed state prefixes each action id. For a state of "InWork" and key
                // "RequestPostponement", the action is "InWork.RequestPostponement" with
                // "InWork.NotCompleted" passed as the other id.
                final String state = WfUtils.trimState(task);
                for (String key : getReturnToInitiatorActionIds()) {
                    toInitiatorButton.addAction(createReturnToInitiatorAction(state, actionsFrame, processVariables, key));
                }

                // Refuse transitions move into the popup only when refusing is enabled. Otherwise
                // they stay as the frame's own buttons. A null return means the frame had no such
                // action, so nothing is added.
                if (task.getRefuseEnabled()) {
                    final Action inWorkToRefuse = actionsFrame.removeButtonAction("InWork.Refuse");
                    if (inWorkToRefuse != null) {
                        toInitiatorButton.addAction(inWorkToRefuse);
                    }

                    final Action assignedToRefuse = actionsFrame.removeButtonAction("Assigned.Refuse");
                    if (assignedToRefuse != null) {
                        toInitiatorButton.addAction(assignedToRefuse);
                    }
                }

                actionsFrame.addButton(toInitiatorButton);

            }

        }
    }

    protected ReturnToInitiatorAction createReturnToInitiatorAction(final String state, final ActionsFrame actionsFrame,
                                                                    final Map<String, Object> processVariables, final String key) {
        return new ReturnToInitiatorAction(task, state, actionsFrame, processVariables, key, this);
    }

    protected void createReassignActions(final ActionsFrame actionsFrame) {
        // The action is built whenever reassigning is enabled, with no datasource and the id
        // "reassignByNotExecutor".
        TaskReassignAction taskReassignAction = null;

        if (isReassignEnabled()) {

            taskReassignAction = createTaskReassignAction(task, null, editor, "reassignByNotExecutor");

            // The standard Reassign buttons are replaced only for tasks that are not
            // self-assigned. For self-assigned tasks they stay in the frame.
            if (!isSelfAssignedTask) {
                actionsFrame.removeButtonAction("Assigned.Reassign");
                actionsFrame.removeButtonAction("InWork.Reassign");
                final Button taskReassignBtn = AppConfig.getFactory().createComponent(Button.class);

                taskReassignBtn.setAction(taskReassignAction);
                actionsFrame.addButton(taskReassignBtn);
            }

        }

    }

    /**
     * Factory method, so a subclass can supply its own reassign action.
     */
    protected TaskReassignAction createTaskReassignAction(Task task, CollectionDatasource collectionDatasource, Window window, String id) {
        return new TaskReassignAction(task, collectionDatasource, window, id);
    }

    protected void createStopObservingActions(final ActionsFrame actionsFrame) {
        if (actionsFrame != null) {
            // The popup appears only when the access data allows stop-observing.
            if (accessData.getStopObservingButtonVisible()) {
                final PopupButton stopObservingButton =
                        AppConfig.getFactory().createComponent(PopupButton.class);

                stopObservingButton.setId("stopObservingButton");
                stopObservingButton.setCaption(
                        messages.getMessage(task.getProc().getMessagesPack(), "StopObserving"));

                stopObservingButton.addAction(new AbstractAction("deleteFromObservers") {
                    @Override
                    public void actionPerform(Component component) {
                        // Messages are looked up by the anonymous action's class, so the bundle is
                        // resolved from that class's package. Choosing YES runs the handler, and
                        // NO does nothing.
                        actionsFrame.showOptionDialog(
                                TaskActionsFrameListener.this.messages.getMessage(this.getClass(), "stopObserving.title"),
                                TaskActionsFrameListener.this.messages.getMessage(this.getClass(), "deleteFromObservers.message"),
                                Frame.MessageType.CONFIRMATION,
                                new Action[]{
                                        new DialogAction(DialogAction.Type.YES) {
                                            @Override
                                            public void actionPerform(Component component) {
                                                handleDeleteFromObservers();
                                            }
                                        },
                                        new DialogAction(DialogAction.Type.NO, true)
                                }
                        );
                    }

                    @Override
                    public String getCaption() {
                        return TaskActionsFrameListener.this.messages.getMessage(this.getClass(), "deleteFromObservers");
                    }
                });

                stopObservingButton.addAction(new AbstractAction("removeNotifications") {
                    @Override
                    public void actionPerform(Component component) {
                        actionsFrame.showOptionDialog(
                                TaskActionsFrameListener.this.messages.getMessage(this.getClass(), "stopObserving.title"),
                                TaskActionsFrameListener.this.messages.getMessage(this.getClass(), "removeNotifications.message"),
                                Frame.MessageType.CONFIRMATION,
                                new Action[]{
                                        new DialogAction(DialogAction.Type.YES) {
                                            @Override
                                            public void actionPerform(Component component) {
                                                handleRemoveObserversNotifications();
                                            }
                                        },
                                        new DialogAction(DialogAction.Type.NO, true)
                                }
                        );
                    }

                    @Override
                    public String getCaption() {
                        return TaskActionsFrameListener.this.messages.getMessage(this.getClass(), "removeNotifications");
                    }
                });

                actionsFrame.addButton(stopObservingButton);

            }

        }

    }

    /**
     * Commits the editor and force-closes it with "commit". If the commit fails, the editor stays
     * open. Both stop-observing handlers do the same thing here.
     */
    protected void handleRemoveObserversNotifications() {
        if (editor.commit())
            editor.close("commit", true);
    }

    protected void handleDeleteFromObservers() {
        if (editor.commit())
            editor.close("commit", true);
    }

    /**
     * Returns true once the variables are stored. An exception whose message ends in "doesn't
     * exist" is shown as an "assignment already finished" error, and the method returns false so
     * the caller skips the transition.
     */
    protected boolean setProcessVariables(Card card, Map<String, Object> variables) throws Throwable {
        try {

            wfService.setProcessVariables(card, variables);
            return true;

        } catch (Exception e) {

            if (StringUtils.endsWith(e.getMessage(), "doesn't exist")) {
                final String msg = messages.getMainMessage("assignmentAlreadyFinished.message");
                App.getInstance().getWindowManager().showNotification(msg, Frame.NotificationType.ERROR);
                return false;
            } else {
                // Any other failure rethrows its cause, or the exception itself when it has no
                // cause.
                throw e.getCause() != null ? e.getCause() : e;
            }

        }
    }

    /**
     * Each key also serves as the caption key and, with "Comment" appended, as the key of the
     * comment template.
     */
    protected List<String> getReturnToInitiatorActionIds() {
        return Arrays.asList("RequestPostponement", "RequestPrecise");
    }

    /**
     * Enabled only for a user in the "20-Executor" role of a task in "InWork" or "Assigned" who
     * has not refused the task.
     */
    protected boolean isReturnToInitiatorEnabled() {
        return userSessionTools.isCurrentUserInProcRole(task, "20-Executor") &&
                WfUtils.isCardInStateList(task, "InWork", "Assigned") &&
                !taskmanService.isUserRefusedFromTask(task, userSession.getCurrentOrSubstitutedUser());
    }

    /**
     * Needs either reassign path, an "InWork" or "Assigned" state, and a start type other than
     * FOR_ONE_OF_THE_EXECUTORS. An initiator who is not the executor of an assigned task therefore
     * passes.
     */
    protected boolean isReassignEnabled() {
        return (isReassignByInitiatorEnabled() || isReassignByDepartmentChiefEnabled()) &&
                WfUtils.isCardInStateList(task, "InWork", "Assigned") &&
                task.getStartTaskType() != StartTaskType.FOR_ONE_OF_THE_EXECUTORS;
    }

    /**
     * True for an initiator who is not the executor. It is also true for an initiator who is the
     * executor when the task's own reassign flag is off and the user is not a department or
     * subdivision chief.
     */
    protected boolean isReassignByInitiatorEnabled() {
        return (userSessionTools.isCurrentUserInProcRole(task, "10-Initiator") &&
                userSessionTools.isCurrentUserInProcRole(task, "20-Executor") &&
                !task.getReassignEnabled() &&
                !isUserDepartmentChief())
                || (userSessionTools.isCurrentUserInProcRole(task, "10-Initiator") &&
                !userSessionTools.isCurrentUserInProcRole(task, "20-Executor"));
    }

    /**
     * A chief who is not the executor may reassign only when the executor belongs to the chief's
     * department, as judged by OrgStructureService.
     */
    protected boolean isReassignByDepartmentChiefEnabled() {
        return isUserDepartmentChiefAndNotExecutor() && orgStructureService.isExecutorBelongsDepartment(task);
    }

    protected boolean isUserDepartmentChiefAndNotExecutor() {
        return isUserDepartmentChief() &&
                !userSessionTools.isCurrentUserInProcRole(task, "20-Executor");
    }

    /**
     * Holding either the "DepartmentChief" or the "SubdivisionChief" role counts.
     */
    protected boolean isUserDepartmentChief() {
        return userSessionTools.isCurrentUserInRole("DepartmentChief") ||
                userSessionTools.isCurrentUserInRole("SubdivisionChief");
    }

    /**
     * One return-to-initiator choice. The key sets its caption, its comment template and its
     * action id under the task's current state.
     */
    public static class ReturnToInitiatorAction extends ThesisProcessAction {

        protected Map<String, Object> processVariables;
        protected String key;
        protected TaskActionsFrameListener taskActionsFrameListener;

        public ReturnToInitiatorAction(final Task task, final String state,
                                       final ActionsFrame frame,
                                       final Map<String, Object> processVariables,
                                       final String key, final TaskActionsFrameListener taskActionsFrameListener) {
            // Passes "<state>.NotCompleted" and "<state>.<key>" to the workflow action.
            super(task, state + ".NotCompleted", state + "." + key, frame);
            this.processVariables = processVariables;
            this.key = key;
            this.taskActionsFrameListener = taskActionsFrameListener;
        }

        @Override
        public void actionPerform(final Component component) {

            // The template comes from the process's message pack under key plus "Comment", for
            // example "RequestPostponementComment". It is put into the shared variable map.
            final String commentTemplate = messages.getMessage(card.getProc().getMessagesPack(), key + "Comment");
            processVariables.put("commentTemplate", commentTemplate);

            try {
                // The transition runs only after the variables are stored, and any failure is
                // passed on to the application's error handling.
                if (taskActionsFrameListener.setProcessVariables(card, processVariables)) {
                    super.actionPerform(component);
                }
            } catch (Throwable throwable) {
                // actionPerform cannot declare checked exceptions, so the rethrown Throwable is
                // wrapped unchecked.
                throw new RuntimeException(throwable);
            }

        }

        @Override
        public String getCaption() {
            // The caption is the process message for the key itself, such as "RequestPrecise".
            return messages.getMessage(card.getProc().getMessagesPack(), key);
        }
    }
}
