/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api.activity;

import java.util.Map;

/** An activity that waits for a signal from outside. */
public interface ExternalActivityBehaviour extends ActivityBehaviour {

    void signal(ActivityExecution execution, String signalName, Map<String, ?> parameters) throws Exception;
}
