/* Stand-in for the framework (workflow core tier): timers of an assignment configured in the process definition, written from the project's callers. */
package com.telsaria.workflow.core.timer;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.entity.Assignment;
import org.apache.commons.lang.StringUtils;
import org.jbpm.api.activity.ActivityExecution;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Timers of an assignment, set up from the activity's properties "dueDates", "transitions" and "scripts",
 * each a list separated by '|': the i-th due date ("process" for the process variable dueDate, else an
 * interval from now, see {@link WfHelper#getTimeMillis(String)}) takes the i-th transition (the assignment
 * is finished with it, and is due then where it has no due date) and/or runs the i-th Groovy script.
 */
public class GenericAssignmentTimersFactory {

    protected String[] dueDatesArr = new String[0];
    protected String[] transitionsArr = new String[0];
    protected String[] scriptsArr = new String[0];

    public void setDueDates(String dueDates) {
        dueDatesArr = split(dueDates);
    }

    public void setTransitions(String transitions) {
        transitionsArr = split(transitions);
    }

    public void setScripts(String scripts) {
        scriptsArr = split(scripts);
    }

    protected String[] split(String value) {
        return value == null ? new String[0] : value.split("\\|", -1);
    }

    public void createTimers(ActivityExecution execution, Assignment assignment) {
        for (int i = 0; i < dueDatesArr.length; i++) {
            String transition = transitionsArr.length > i ? StringUtils.trimToNull(transitionsArr[i]) : null;
            String script = scriptsArr.length > i ? StringUtils.trimToNull(scriptsArr[i]) : null;
            Date dueDate = getDueDate(execution, dueDatesArr[i]);
            if (dueDate == null || (transition == null && script == null)) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            params.put("assignment", assignment.getId().toString());
            if (transition != null) {
                params.put("transition", transition);
                if (assignment.getDueDate() == null)
                    assignment.setDueDate(dueDate);
            }
            if (script != null) {
                params.put("script", script);
            }
            WfHelper.getTimerManager().addTimer(assignment.getCard(), execution, dueDate, getClass(),
                    GenericAssignmentTimerAction.class, params);
        }
    }

    protected Date getDueDate(ActivityExecution execution, String dueDate) {
        if ("process".equals(StringUtils.trimToNull(dueDate))) {
            return (Date) execution.getVariable("dueDate");
        }
        return new Date(AppBeans.get(TimeSource.class).currentTimestamp().getTime() + WfHelper.getTimeMillis(dueDate));
    }

    /** Whether a timer takes the transition (no action of the assignment's user). */
    public boolean takesTransition(String transition) {
        return java.util.Arrays.asList(transitionsArr).contains(transition);
    }

    public void removeTimers(ActivityExecution execution, Assignment assignment) {
        WfHelper.getTimerManager().removeTimers(execution, assignment);
    }
}
