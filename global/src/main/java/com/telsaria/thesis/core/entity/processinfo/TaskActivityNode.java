/*
 * A task activity takes its single role from the "roleExecutor" property instead of the parsed
 * "role" list. It also reads the wait flag and the success and cancel transitions from properties.
 * getTransactionStyles builds keys in the "<node name>.<transition>" form that ActivitiesGraph
 * uses for arc ids.
 */
package com.telsaria.thesis.core.entity.processinfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class TaskActivityNode extends ActivityNode {

    public TaskActivityNode(String name, StateType stateType) {
        super(name, stateType);
    }

    @Override
    public List<String> getRoles() {
        // If "roleExecutor" is unset, this returns a one-element list holding null.
        return Collections.singletonList((String) properties.get("roleExecutor"));
    }

    @Override
    public String getRoleForRoleDecision() {
        return (String) properties.get("roleExecutor");
    }

    public boolean isWaitCompletion() {
        // A missing "waitCompletion" means false. A stored value that is not a Boolean throws on
        // the cast.
        return (boolean) (properties.get("waitCompletion") != null ? properties.get("waitCompletion") : false);
    }

    public Map<String, String> getTransactionStyles() {
        final Map<String, String> result = new HashMap<>();
        final String successTransaction = (String) properties.get("transitionAtTheEndTask");
        final String cancelTransaction = (String) properties.get("transitionAtTheCancelTask");
        if (successTransaction != null) {
            result.put(name + "." + successTransaction, "success");
        }
        // For a node "review" with end "done" and cancel "abort", the result is
        // {review.done=success, review.abort=failure}. If both transitions are "done", only the
        // success entry is kept.
        if (cancelTransaction != null && !ObjectUtils.equals(successTransaction, cancelTransaction)) {
            result.put(name + "." + cancelTransaction, "failure");
        }
        return result;
    }
}
