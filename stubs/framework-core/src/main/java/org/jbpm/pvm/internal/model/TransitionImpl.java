/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.pvm.internal.model;

import org.jbpm.api.model.Transition;

/** A transition of a parsed process definition. */
public class TransitionImpl implements Transition {

    private final String name;
    private final ActivityImpl source;
    private final String destinationName;

    public TransitionImpl(String name, ActivityImpl source, String destinationName) {
        this.name = name;
        this.source = source;
        this.destinationName = destinationName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ActivityImpl getSource() {
        return source;
    }

    @Override
    public ActivityImpl getDestination() {
        return source.getProcessDefinition().findActivity(destinationName);
    }
}
