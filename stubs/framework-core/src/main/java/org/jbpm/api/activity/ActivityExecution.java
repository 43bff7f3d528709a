/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api.activity;

import org.jbpm.api.Execution;
import org.jbpm.api.model.Activity;

import java.util.Map;

/** The execution as an activity's behaviour sees it. */
public interface ActivityExecution extends Execution {

    String getActivityName();

    /** The activity the execution is in. */
    Activity getActivity();

    void setVariable(String key, Object value);

    Map<String, Object> getVariables();

    /** Stays in the current activity until a signal comes. */
    void waitForSignal();

    /** Leaves the current activity by the named transition. */
    void take(String transitionName);
}
