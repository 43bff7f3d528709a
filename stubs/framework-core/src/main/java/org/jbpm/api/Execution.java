/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api;

import java.util.Collection;

/** A path of execution of a process instance, waiting in (or moving through) an activity. */
public interface Execution {

    String STATE_ACTIVE_ROOT = "active-root";
    String STATE_ACTIVE_CONCURRENT = "active-concurrent";
    String STATE_ENDED = "ended";

    String getId();

    String getName();

    String getState();

    boolean isActive(String activityName);

    boolean isEnded();

    String getProcessDefinitionId();

    Execution getProcessInstance();

    Collection<? extends Execution> getExecutions();

    /** The execution (this one or a child) that waits in the activity, or null. */
    Execution findActiveExecutionIn(String activityName);

    java.util.Set<String> findActiveActivityNames();

    Object getVariable(String key);
}
