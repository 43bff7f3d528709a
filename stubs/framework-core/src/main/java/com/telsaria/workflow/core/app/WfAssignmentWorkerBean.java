/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.activity.Assigner;
import com.telsaria.workflow.core.entity.Assignment;
import org.jbpm.api.Execution;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.springframework.stereotype.Component;

import javax.inject.Inject;

/**
 * Timers of an assignment made outside its activity (e.g. handed to another user): the timers factory of the
 * assignment's activity in its process, where it has one, makes them; removing takes the execution's timers
 * of the assignment's activity.
 */
@Component(WfAssignmentWorker.NAME)
public class WfAssignmentWorkerBean implements WfAssignmentWorker {

    @Inject
    protected TimerManager timerManager;

    @Override
    public void createTimers(Assignment assignment) {
        ExecutionImpl execution = execution(assignment);
        if (execution != null && execution.getActivity() != null
                && execution.getActivity().getActivityBehaviour() instanceof Assigner) {
            Assigner assigner = (Assigner) execution.getActivity().getActivityBehaviour();
            if (assigner.getTimersFactory() != null)
                assigner.getTimersFactory().createTimers(execution, assignment);
        }
    }

    @Override
    public void removeTimers(Assignment assignment) {
        Execution execution = execution(assignment);
        if (execution != null)
            timerManager.removeTimers(execution, assignment);
    }

    /** The execution of the assignment's process that is in the assignment's activity. */
    protected ExecutionImpl execution(Assignment assignment) {
        if (assignment.getJbpmProcessId() == null)
            return null;
        Execution instance = WfHelper.getExecutionService().findExecutionById(assignment.getJbpmProcessId());
        if (instance == null)
            return null;
        Execution active = instance.findActiveExecutionIn(assignment.getName());
        Execution execution = active != null ? active : instance;
        return execution instanceof ExecutionImpl ? (ExecutionImpl) execution : null;
    }
}
