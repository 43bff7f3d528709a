/*
 * Form for the transition that starts a task's process. Due date stays disabled and empty until
 * the delayed-start box is ticked, and commit drops any changed due date unless delayed start is
 * on. On commit it validates the form, collects the card roles and picks out the executors, and
 * applies the chosen start type. It then reloads the task. When there are several executors and
 * the type is MANY_TASKS, it asks for confirmation. It then builds a task group, starts the
 * process for it, and stores the group id on the card before closing. Otherwise it runs a plain
 * commit.
 */
package com.telsaria.thesis.web.ui.task.forms;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaCheckBox;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.thesis.web.ui.forms.TsTransitionForm;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.data.ProcessVariablesDatasource;
import com.telsaria.workflow.gui.data.ProcessVariablesEntity;
import com.vaadin.data.HasValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class StartTaskProcessForm extends TsTransitionForm {

    /**
     * View name used when reloading the card in reloadCardWithEditView.
     */
    protected static final String EDIT_VIEW_ID = "edit";

    /**
     * Executor-coded subset of taskRoles. Both lists are cleared and refilled on each
     * onWindowCommit, so repeated attempts do not pile up entries.
     */
    protected List<CardRole> executorRoles = new ArrayList<>();
    protected List<CardRole> taskRoles = new ArrayList<>();

    @Inject
    protected Messages messages;
    @Inject
    protected Component cardRolesFrame;
    @Inject
    protected CheckBox delayedStartCB;
    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected WfService wfService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The delayed-start wiring only happens when the screen has a due date field. The value is
        // cleared so no date is carried in until the user ticks delayed start.
        if (dueDate != null) {
            dueDate.setEnabled(false);
            dueDate.setEditable(false);
            dueDate.setValue(null);

            CubaCheckBox vDelayedStartCB = (CubaCheckBox) WebComponentsHelper.unwrap(delayedStartCB);
            vDelayedStartCB.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
                boolean value = (boolean) event.getValue();
                dueDate.setEnabled(value);
                dueDate.setEditable(value);
            });
        }
    }

    /**
     * Reloads the card through the data supplier with the "edit" view. onWindowCommit then reads
     * the start type and parent-card access from this fresh instance instead of the form's copy.
     */
    public Task reloadCardWithEditView(Card cardReloading) {
        return (Task) getDsContext().getDataSupplier().reload((Entity) cardReloading, EDIT_VIEW_ID);
    }

    public void setStartTaskType(Task task, StartTaskType startTaskType) {
        taskmanService.changeStartTaskType(task, startTaskType);
    }

    @Override
    protected boolean doCommit() {
        // BooleanUtils.isFalse(null) is false, so a null checkbox value keeps the due date. Only
        // an explicit false, or a missing checkbox, strips it from the changed map before the
        // superclass commit.
        if (Datasource.State.VALID.equals(varsDs.getState()) &&
                (delayedStartCB == null || BooleanUtils.isFalse(delayedStartCB.getValue()))) {
            ProcessVariablesEntity entity = ((ProcessVariablesDatasource) varsDs).getItem();
            Map changed = entity.getChanged();
            if (changed.get("dueDate") != null) {
                changed.remove("dueDate");
            }
        }
        return super.doCommit();
    }

    /**
     * True only when delayed start is ticked and a due date earlier than now is set. Example: now
     * 10:00, due 09:30 gives true; due 11:00, or delayed start off, gives false.
     */
    protected boolean dueDateIsLessThanNow() {
        return dueDate != null && delayedStartCB != null &&
                BooleanUtils.isTrue(delayedStartCB.getValue()) &&
                dueDate.getValue() != null &&
                ((Date) dueDate.getValue()).compareTo(timeSource.currentTimestamp()) < 0;
    }

    @Override
    protected boolean validated() {
        // The planned-finish check runs before the superclass checks and stops validation at its
        // first failure.
        if (!isFinishDateTimePlanValid())
            return false;
        return super.validated();
    }

    protected boolean isFinishDateTimePlanValid() {
        // Only applies to a Task whose process has not started yet (no jbpm process id). Example:
        // a plan date of yesterday shows a warning and fails validation; a task already in a
        // process is never checked here.
        if ((card instanceof Task
                && card.getJbpmProcessId() == null
                && ((Task) card).getFinishDateTimePlan() != null
                && timeSource.currentTimestamp().after(((Task) card).getFinishDateTimePlan()))) {
            showNotification(getMessage("finishDatePlan.dateValueError"), NotificationType.WARNING);
            return false;
        }
        return true;
    }

    /**
     * Nothing happens when validation fails; the window stays open.
     */
    protected void onWindowCommit() {
        if (validated()) {
            taskRoles.clear();
            executorRoles.clear();

            for (UUID itemId : cardRolesDs.getItemIds()) {
                taskRoles.add(cardRolesDs.getItem(itemId));
            }
            for (CardRole cardRole : taskRoles) {
                // Executors are recognised only by the fixed role code "20-Executor".
                if (cardRole.getCode().equals("20-Executor")) {
                    executorRoles.add(cardRole);
                }
            }

            // The start-type field is looked up by id in the roles frame. If the frame has no such
            // field, null is passed as the start type.
            com.telsaria.cuba.gui.components.Component startTaskType = ((Frame) cardRolesFrame).getComponent("startTaskType");
            setStartTaskType((Task) card,
                    startTaskType != null ? (StartTaskType) ((Field) startTaskType).getValue() : null);

            // The reload must come after setStartTaskType so the check below sees the type that
            // was just chosen.
            final Task currentTask = reloadCardWithEditView(card);
            // Read before the dialog opens, so the YES handler can copy it to every task in the
            // group.
            final Boolean accessToParentCard = currentTask.getParentCardAccess();

            // Example: three executors with MANY_TASKS show a confirmation quoting 3; one
            // executor, or any other start type, takes the plain commit path.
            if (executorRoles.size() > 1 && currentTask.getStartTaskType() == StartTaskType.MANY_TASKS) {
                this.showOptionDialog(
                        getMessage("manyTaskWillBeCreated.header"),
                        messages.formatMessage(getClass(), "manyTaskWillBeCreated.message", executorRoles.size()),
                        MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // Validation is repeated when YES is pressed, before
                                        // anything is committed.
                                        if (!validated())
                                            return;

                                        if (doCommit()) {
                                            // The group is built from all collected roles, not
                                            // only the executors.
                                            TaskGroup tg = taskmanService.createTaskGroupWithTasks((Task) card, taskRoles);
                                            Map<String, Object> params = new HashMap<>();

                                            // The due date goes to the process only under the same
                                            // delayed-start condition that doCommit uses to keep
                                            // it.
                                            if (dueDate != null && delayedStartCB != null &&
                                                    BooleanUtils.isTrue(delayedStartCB.getValue()) &&
                                                    dueDate.getValue() != null) {
                                                params.put("dueDate", dueDate.getValue());
                                            }
                                            if (commentText != null) {
                                                params.put("startProcessComment", commentText.getValue());
                                            }

                                            // The process is started for the group, with the
                                            // current card as the only task in the list.
                                            taskmanService.startTaskProcess(tg, Collections.singletonList((Task) card), params);

                                            for (TaskGroupTask tgt : tg.getTaskGroupTasks()) {
                                                tgt.getTask().setParentCardAccess(accessToParentCard);
                                            }

                                            // The initial process variables map is created on
                                            // first use, so the group id can always be recorded
                                            // under "taskGroupId".
                                            if (card.getInitialProcessVariables() == null)
                                                card.setInitialProcessVariables(new HashMap<>(1));
                                            card.getInitialProcessVariables().put("taskGroupId", tg.getId());
                                            close("commit", true);
                                        }
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO)
                        }
                );
            } else {
                // Single executor or other start type: commit directly, and close only if the
                // commit succeeds.
                if (this.doCommit())
                    close("commit", true);
            }
        }
    }
}
