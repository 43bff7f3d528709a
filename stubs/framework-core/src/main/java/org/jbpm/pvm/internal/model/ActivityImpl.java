/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.pvm.internal.model;

import org.jbpm.api.activity.ActivityBehaviour;
import org.jbpm.api.model.Activity;
import org.jbpm.jpdl.internal.model.JpdlProcessDefinition;

import java.util.ArrayList;
import java.util.List;

/** An activity of a parsed process definition: its JPDL element name is its type. */
public class ActivityImpl implements Activity {

    private final JpdlProcessDefinition processDefinition;
    private final String name;
    private final String type;
    private final List<TransitionImpl> outgoingTransitions = new ArrayList<>();
    private ActivityBehaviour activityBehaviour;

    public ActivityImpl(JpdlProcessDefinition processDefinition, String name, String type) {
        this.processDefinition = processDefinition;
        this.name = name;
        this.type = type;
    }

    public JpdlProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public List<TransitionImpl> getOutgoingTransitions() {
        return outgoingTransitions;
    }

    @Override
    public TransitionImpl getOutgoingTransition(String transitionName) {
        for (TransitionImpl transition : outgoingTransitions) {
            if (transitionName == null ? transition.getName() == null : transitionName.equals(transition.getName()))
                return transition;
        }
        return transitionName == null && outgoingTransitions.size() == 1 ? outgoingTransitions.get(0) : null;
    }

    public ActivityBehaviour getActivityBehaviour() {
        return activityBehaviour;
    }

    public void setActivityBehaviour(ActivityBehaviour activityBehaviour) {
        this.activityBehaviour = activityBehaviour;
    }
}
