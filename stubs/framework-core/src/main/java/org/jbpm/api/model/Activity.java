/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.api.model;

import java.util.List;

/** An activity of a process definition. */
public interface Activity {

    String getName();

    String getType();

    List<? extends Transition> getOutgoingTransitions();

    Transition getOutgoingTransition(String transitionName);
}
