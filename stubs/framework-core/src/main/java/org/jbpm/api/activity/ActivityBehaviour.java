/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api.activity;

import java.io.Serializable;

/** What an activity does when an execution arrives. */
public interface ActivityBehaviour extends Serializable {

    void execute(ActivityExecution execution) throws Exception;
}
