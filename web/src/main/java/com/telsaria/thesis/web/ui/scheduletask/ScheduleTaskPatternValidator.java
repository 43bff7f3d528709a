/*
 * Checks a start-task schedule action and its task pattern and returns the missing required parts
 * as error codes; an empty list means all are present. The list starts with all three codes, and
 * each one is removed once evidence for that part is found.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScheduleTaskPatternValidator {

    public enum ErrorCode {

        TASK_NAME_MISSED, //наименование задачи пустое
        INITIATOR_MISSED, //инициатора выполнения нет
        EXECUTOR_MISSED //исполнителя нет
    }

    public static List<ErrorCode> validate(StartTaskScheduleAction scheduleTaskAction, TaskPattern taskPattern) {

        // Starting with every code means a missing or null value never needs its own branch; only
        // found data removes a code.
        List<ErrorCode> errors = new ArrayList<ErrorCode>() {
            {
                add(ErrorCode.TASK_NAME_MISSED);
                add(ErrorCode.INITIATOR_MISSED);
                add(ErrorCode.EXECUTOR_MISSED);
            }
        };

        //check if taskName is missed
        if ((scheduleTaskAction.getScriptEnabled() != null && scheduleTaskAction.getScriptEnabled()
                && !StringUtils.isEmpty(scheduleTaskAction.getScript()))) {
            // An enabled, non-empty script counts as the task name; e.g. scriptEnabled true with
            // an empty script falls through to the pattern's task name check.
            errors.remove(ErrorCode.TASK_NAME_MISSED);
        } else if (!StringUtils.isEmpty(taskPattern.getTaskName())) {
            errors.remove(ErrorCode.TASK_NAME_MISSED);
        }

        //check if initiator or executor is missed
        if (taskPattern.getRoles() != null) {
            for (CardRole role : taskPattern.getRoles()) {
                boolean existsUser = (role.getUser() != null && !role.getUser().isDeleted());

                // Role codes must match exactly, one qualifying role is enough to clear a code,
                // and null roles leave both the initiator and executor codes in place.
                if ("10-Initiator".equals(role.getCode()) && existsUser) {
                    errors.remove(ErrorCode.INITIATOR_MISSED);
                }

                if ("20-Executor".equals(role.getCode()) && existsUser) {
                    errors.remove(ErrorCode.EXECUTOR_MISSED);
                }
            }
        }

        return errors;
    }

}
