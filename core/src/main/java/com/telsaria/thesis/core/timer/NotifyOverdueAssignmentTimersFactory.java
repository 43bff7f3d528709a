/*
 * Creates assignment timers in two groups. Due dates with a transition or script go to the
 * inherited timer creation. The rest become notification timers that run the endorsement timer
 * action for the assigned user. createTimers narrows the inherited due date, transition and script
 * arrays to the first group, calls the parent, and then restores them. Each notification due date
 * is either the process variable dueDate or an offset from the current time.
 */
package com.telsaria.thesis.core.timer;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.timer.GenericAssignmentTimersFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jbpm.api.activity.ActivityExecution;

import process.endorsement.timers.EndorsementTimerAction;

public class NotifyOverdueAssignmentTimersFactory extends GenericAssignmentTimersFactory {

    protected boolean isNeedCreateTimer = false;

    /**
     * The flag is true when BooleanUtils accepts the string as true, for example "true", "yes" or
     * "on" in any case.
     */
    public void setNotification(String notification) {
        this.isNeedCreateTimer = BooleanUtils.toBoolean(notification);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void createTimers(ActivityExecution execution, Assignment assignment) {
        // The arrays are saved first because filterDataForTimers replaces these fields before the
        // parent call.
        String[] oldDueDatesArr = dueDatesArr;
        String[] oldTransitionsArr = transitionsArr;
        String[] oldScriptsArr = scriptsArr;

        List<String> notificationDueDatesList = new ArrayList<>();

        try {
            filterDataForTimers(notificationDueDatesList);
            super.createTimers(execution, assignment);

            for (String date : notificationDueDatesList) {
                Date dueDate;
                // The word process, with surrounding whitespace ignored, takes the date from the
                // execution variable. Any other string goes to WfHelper.getTimeMillis, and the
                // result is added to the current time as an offset.
                if ("process".equals(StringUtils.trimToNull(date))) {
                    dueDate = (Date) execution.getVariable("dueDate");
                } else {
                    dueDate = new Date(AppBeans.get(TimeSource.class).currentTimestamp().getTime() + WfHelper.getTimeMillis(date));
                }

                // A missing dueDate variable skips the timer. The assignment's due date is
                // overwritten on each pass, so it ends up holding the last notification date
                // processed.
                if (dueDate != null) {
                    assignment.setDueDate(dueDate);
                    EntityLoadInfo userLoadInfo = EntityLoadInfo.create((Entity) assignment.getUser());
                    Map<String, String> params = new HashMap<>();
                    // The assigned user reaches the timer action as the string form of its
                    // EntityLoadInfo.
                    params.put("user", userLoadInfo.toString());
                    WfHelper.getTimerManager().addTimer(assignment.getCard(), execution, dueDate,
                            getClass(), EndorsementTimerAction.class, params);
                }
            }
        } finally {
            // The original arrays are put back even when an exception is thrown above.
            dueDatesArr = oldDueDatesArr;
            transitionsArr = oldTransitionsArr;
            scriptsArr = oldScriptsArr;
        }
    }

    /**
     * Moves due dates that have neither a transition nor a script into the given list,
     * leaving only the remaining ones in the timer arrays.
     */
    protected void filterDataForTimers(List<String> notificationDueDatesList) {
        List<String> dueDatesList = new ArrayList<>();
        List<String> transitionsList = new ArrayList<>();
        List<String> scriptsList = new ArrayList<>();

        // Example: due dates [a, b], transitions [t] and scripts []. Due date a has transition t,
        // so it stays with t. Due date b has neither, because both arrays are too short for its
        // index, so it goes to the notification list.
        for (int i = 0; i < dueDatesArr.length; i++) {
            boolean needAddToNotificationArr = true;
            if (transitionsArr.length > i) {
                if (StringUtils.isNotBlank(transitionsArr[i]))
                    needAddToNotificationArr = false;
            }

            if (scriptsArr.length > i) {
                if (StringUtils.isNotBlank(scriptsArr[i]))
                    needAddToNotificationArr = false;
            }

            if (needAddToNotificationArr) {
                notificationDueDatesList.add(dueDatesArr[i]);
            } else {
                // Transitions and scripts are copied only for kept due dates, so the lists stay
                // in step.
                dueDatesList.add(dueDatesArr[i]);
                if (transitionsArr.length > i)
                    transitionsList.add(transitionsArr[i]);
                if (scriptsArr.length > i)
                    scriptsList.add(scriptsArr[i]);
            }
        }

        dueDatesArr = dueDatesList.toArray(new String[0]);
        transitionsArr = transitionsList.toArray(new String[0]);
        scriptsArr = scriptsList.toArray(new String[0]);
    }
}
