/* Stand-in for the framework (workflow core tier): the action of the configured assignment timers, written from the project's callers. */
package com.telsaria.workflow.core.timer;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.workflow.core.WfHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Runs the timer's Groovy script (with "card" and "dueDate") and/or finishes its assignment with the transition. */
public class GenericAssignmentTimerAction implements TimerAction {

    @Override
    public void execute(TimerActionContext context) {
        Map<String, String> params = context.getParams();
        String script = params.get("script");
        if (script != null) {
            Map<String, Object> binding = new HashMap<>();
            binding.put("card", context.getCard());
            binding.put("dueDate", context.getDueDate());
            AppBeans.get(Scripting.class).evaluateGroovy(script, binding);
        }
        String transition = params.get("transition");
        if (transition != null) {
            WfHelper.getEngine().finishAssignment(UUID.fromString(params.get("assignment")), transition, null);
        }
    }
}
