/*
 * Provides the editor for a start-task schedule action, which restricts script editing to
 * administrators and checks the chosen task pattern before saving. init ties the script area's
 * enabled state to the scriptEnabled flag and locks both controls for other users. commitAndClose
 * copies the pattern name into the action, checks every role user on the pattern, then runs
 * ScheduleTaskPatternValidator, and it commits only if all checks pass.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class StartTaskScheduleActionEditor extends AbstractEditor<StartTaskScheduleAction> {

    @Inject
    protected TextArea script;
    @Inject
    protected CheckBox scriptEnabled;
    @Inject
    protected Datasource<StartTaskScheduleAction> startTaskScheduleActionDs;

    @Inject
    protected UserSessionTools userSessionTools;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) {
        super.init(params);

        // Toggling the scriptEnabled property enables or disables the script area to match its new
        // value.
        startTaskScheduleActionDs.addItemPropertyChangeListener(e -> {
            if ("scriptEnabled".equals(e.getProperty()) && script != null) {
                script.setEnabled((Boolean) e.getValue());
            }
        });

        // isCurrentUserOtherTypeAdmin returns false in this class, so unless a subclass overrides
        // it, only administrators can edit the script or its flag.
        if (!userSessionTools.isCurrentUserAdministrator() && !isCurrentUserOtherTypeAdmin()) {
            scriptEnabled.setEnabled(false);
            script.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void commitAndClose() {
        // With no task pattern, every check is skipped and the action commits directly.
        TaskPattern taskPattern = getItem().getTaskPattern();

        if (taskPattern != null) {
            getItem().setActionName(taskPattern.getPatternName());

            // The pattern is reloaded with the "schedule-action-edit" view only when its roles are
            // not accessible on the current instance.
            if (TsPersistenceHelper.getIfAccessible((Entity) taskPattern, "roles") == null) {
                taskPattern = getDsContext().getDataSupplier().reload(taskPattern, "schedule-action-edit");
            }

            // Each key is matched as a substring of the card role code and each value is a
            // security role the user must hold; e.g. code "20-Executor" contains "Executor", so
            // that user needs "task_executor".
            Map<String, String> roles = new HashMap<>();
            roles.put("Initiator", "task_initiator");
            roles.put("Executor", "task_executor");
            roles.put("Controller", "task_controller");
            roles.put("Observer", "task_observer");
            for (CardRole cardRole : taskPattern.getRoles()) {
                User user = cardRole.getUser();
                if (user == null) {
                    continue;
                }
                // A deleted user or one whose active flag is explicitly false aborts the save; a
                // null active flag passes.
                if (!BooleanUtils.isTrue(user.isDeleted()) && !BooleanUtils.isFalse(user.getActive())) {
                    // The user is reloaded with the "user.edit" view so its security roles can be
                    // read; if they are null, the role checks for that card role are skipped.
                    user = getDsContext().getDataSupplier().reload(user, "user.edit");
                    if (user.getUserRoles() != null) {
                        List<String> userRoleNames = new ArrayList<>();
                        for (UserRole userRole : user.getUserRoles()) {
                            userRoleNames.add(userRole.getRole().getName());
                        }
                        for (Map.Entry<String, String> entry : roles.entrySet()) {
                            if (cardRole.getCode().contains(entry.getKey()) &&
                                    !userRoleNames.contains(entry.getValue())) {
                                // The first mismatch shows an error naming the user and the role
                                // and stops the commit; with several mismatches, the one reported
                                // follows HashMap iteration order.
                                showNotification(formatMessage(getMessage("roleErrorMsg"),
                                        user.getName(), getMessage(entry.getKey())),
                                        NotificationType.ERROR);
                                return;
                            }
                        }
                    }
                } else {
                    showNotification(getMessage("inactiveUserErrorMsg"), NotificationType.ERROR);
                    return;
                }
            }

            // Role checks run before the validator, so a role error is shown alone even if the
            // pattern also lacks a name.
            if (hasErrorMsg(taskPattern)) return;
        }

        super.commitAndClose();
    }

    /**
     * Builds one newline-separated message in a fixed order, task name then executor then
     * initiator, shows it as a tray notification and returns true so commitAndClose stops.
     */
    private boolean hasErrorMsg(TaskPattern taskPattern) {
        StringBuilder message = new StringBuilder();
        List<ScheduleTaskPatternValidator.ErrorCode> errors = ScheduleTaskPatternValidator.validate(getItem(), taskPattern);

        if (errors.contains(ScheduleTaskPatternValidator.ErrorCode.TASK_NAME_MISSED)) {
            message.append(getMessage("taskNameMissing")).append("\n");
        }
        if (errors.contains(ScheduleTaskPatternValidator.ErrorCode.EXECUTOR_MISSED)) {
            message.append(getMessage("executorMissing")).append("\n");
        }
        if (errors.contains(ScheduleTaskPatternValidator.ErrorCode.INITIATOR_MISSED)) {
            message.append(getMessage("initiatorMissing")).append("\n");
        }

        if (!errors.isEmpty()) {
            showNotification(message.toString(), NotificationType.TRAY);
            return true;
        }

        return false;
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // Only for administrators is the script area set from the item's flag when the item is
        // assigned.
        if (script != null && userSessionTools.isCurrentUserAdministrator())
            script.setEnabled(getItem().getScriptEnabled());
    }

    /**
     * Hook for subclasses to grant script editing to other kinds of administrators.
     */
    protected boolean isCurrentUserOtherTypeAdmin() {
        return false;
    }
}
