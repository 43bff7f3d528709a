/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.pvm.internal.model;

import org.jbpm.api.model.Transition;

/** A transition of a parsed process definition. */
public class TransitionImpl implements Transition {

    private final String name;
    private final ActivityImpl source;
    private final String destinationName;
    /** The condition of a decision's transition ({@code <condition expr="#{..}"/>}), or null. */
    private String condition;

    public TransitionImpl(String name, ActivityImpl source, String destinationName) {
        this.name = name;
        this.source = source;
        this.destinationName = destinationName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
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
