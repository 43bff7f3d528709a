/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.pvm.internal.model;

import org.jbpm.api.Execution;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.activity.ActivityExecution;
import org.jbpm.jpdl.internal.model.JpdlProcessDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An execution of the in-memory engine. Arriving in an activity, it runs the activity's behaviour where
 * one is set; a start, decision-less or {@code java}/{@code custom} activity without behaviour passes on by its
 * only transition, a {@code decision} by its first transition whose condition holds (or that has none), any other
 * waits for a signal; an {@code end} activity ends the process.
 */
public class ExecutionImpl implements ProcessInstance, ActivityExecution {

    private final String id;
    private JpdlProcessDefinition processDefinition;
    private final ExecutionImpl parent;
    private final List<ExecutionImpl> executions = new ArrayList<>();
    private final Map<String, Object> variables = new HashMap<>();
    private ActivityImpl activity;
    private String state = STATE_ACTIVE_ROOT;
    private boolean waiting;

    public ExecutionImpl(JpdlProcessDefinition processDefinition, ExecutionImpl parent) {
        this.processDefinition = processDefinition;
        this.parent = parent;
        this.id = parent == null ? processDefinition.getKey() + "." + UUID.randomUUID() : parent.getId() + "." + UUID.randomUUID();
    }

    /** A process instance read back from its stored row. */
    public ExecutionImpl(String id, JpdlProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
        this.parent = null;
        this.id = id;
    }

    /** Puts the execution in the activity of that name of the process definition (as stored), in the state. */
    public void restore(JpdlProcessDefinition processDefinition, String activityName, String state) {
        this.processDefinition = processDefinition;
        this.activity = activityName != null ? processDefinition.findActivity(activityName) : null;
        this.state = state != null ? state : STATE_ACTIVE_ROOT;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return activity != null ? activity.getName() : null;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public boolean isActive(String activityName) {
        return !isEnded() && activity != null && activityName != null && activityName.equals(activity.getName());
    }

    /** Whether the execution has not ended. */
    public boolean isActive() {
        return !isEnded();
    }

    @Override
    public boolean isEnded() {
        return STATE_ENDED.equals(state);
    }

    @Override
    public String getProcessDefinitionId() {
        return processDefinition.getId();
    }

    public JpdlProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    @Override
    public ExecutionImpl getProcessInstance() {
        return parent == null ? this : parent.getProcessInstance();
    }

    @Override
    public Collection<ExecutionImpl> getExecutions() {
        return executions;
    }

    @Override
    public Execution findActiveExecutionIn(String activityName) {
        if (isActive(activityName))
            return this;
        for (ExecutionImpl child : executions) {
            Execution found = child.findActiveExecutionIn(activityName);
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public Set<String> findActiveActivityNames() {
        Set<String> names = new HashSet<>();
        if (!isEnded() && activity != null)
            names.add(activity.getName());
        for (ExecutionImpl child : executions)
            names.addAll(child.findActiveActivityNames());
        return names;
    }

    @Override
    public Object getVariable(String key) {
        if (variables.containsKey(key))
            return variables.get(key);
        return parent != null ? parent.getVariable(key) : null;
    }

    @Override
    public void setVariable(String key, Object value) {
        if (parent != null && !variables.containsKey(key) && parent.getVariable(key) != null)
            parent.setVariable(key, value);
        else
            variables.put(key, value);
    }

    @Override
    public Map<String, Object> getVariables() {
        Map<String, Object> all = parent != null ? parent.getVariables() : new HashMap<>();
        all.putAll(variables);
        return all;
    }

    @Override
    public String getActivityName() {
        return getName();
    }

    public ActivityImpl getActivity() {
        return activity;
    }

    @Override
    public void waitForSignal() {
        waiting = true;
    }

    @Override
    public void take(String transitionName) {
        TransitionImpl transition = activity.getOutgoingTransition(transitionName);
        if (transition == null)
            throw new IllegalArgumentException("No transition " + transitionName + " from activity " + activity.getName());
        enter(transition.getDestination());
    }

    /** Enters the activity and runs it (see the class comment). */
    public void enter(ActivityImpl target) {
        activity = target;
        waiting = false;
        if (target == null || "end".equals(target.getType()) || target.getType().startsWith("end-")) {
            state = STATE_ENDED;
            return;
        }
        if (target.getActivityBehaviour() != null) {
            try {
                target.getActivityBehaviour().execute(this);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
        if ("decision".equals(target.getType())) {
            for (TransitionImpl transition : target.getOutgoingTransitions()) {
                if (transition.getCondition() == null || isTrue(transition.getCondition())) {
                    enter(transition.getDestination());
                    return;
                }
            }
            throw new IllegalStateException("No transition of decision " + target.getName() + " applies");
        }
        if ("start".equals(target.getType()) && target.getOutgoingTransitions().size() == 1)
            take(null);
        else
            waitForSignal();
    }

    /**
     * Whether a condition {@code #{expression}} holds: the expression is evaluated as Groovy with the process
     * variables (one not set reads null) and {@code card}, the process's card (read where the expression names it).
     */
    private boolean isTrue(String condition) {
        String expression = condition.trim();
        if (expression.startsWith("#{") && expression.endsWith("}"))
            expression = expression.substring(2, expression.length() - 1);
        groovy.lang.Binding binding = new groovy.lang.Binding(new HashMap<>(getVariables())) {
            @Override
            public Object getVariable(String name) {
                if ("card".equals(name))
                    return com.telsaria.workflow.core.activity.ActivityHelper.findCard(ExecutionImpl.this);
                return hasVariable(name) ? super.getVariable(name) : null;
            }
        };
        return Boolean.TRUE.equals(new groovy.lang.GroovyShell(binding).evaluate(expression));
    }

    /** Gives the waiting activity a signal: its behaviour takes it, or else the named transition is taken. */
    public void signal(String signalName, Map<String, ?> parameters) {
        if (parameters != null)
            variables.putAll(parameters);
        if (activity != null && activity.getActivityBehaviour() instanceof org.jbpm.api.activity.ExternalActivityBehaviour) {
            try {
                ((org.jbpm.api.activity.ExternalActivityBehaviour) activity.getActivityBehaviour()).signal(this, signalName, parameters);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            take(signalName);
        }
    }

    public void end(String endState) {
        state = endState != null ? endState : STATE_ENDED;
    }
}
