package process.endorsement.timers;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.timer.GenericAssignmentTimersFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jbpm.api.activity.ActivityExecution;

/**
 * Timers of an endorsement assignment: the timers configured for the activity and, at the assignment's
 * due date, a notice to its user that it is overdue ({@link EndorsementTimerAction}). The due date is the
 * process variable "dueDate"; subclasses take it from elsewhere.
 */
public class EndorsementTimersFactory extends GenericAssignmentTimersFactory {

    @Override
    public void createTimers(ActivityExecution execution, Assignment assignment) {
        super.createTimers(execution, assignment);
        Date dueDate = getDueDate(execution, assignment);
        if (dueDate != null && assignment.getUser() != null) {
            assignment.setDueDate(dueDate);
            Map<String, String> params = new HashMap<>();
            params.put("user", EntityLoadInfo.create((Entity) assignment.getUser()).toString());
            WfHelper.getTimerManager().addTimer(assignment.getCard(), execution, dueDate, getClass(),
                    EndorsementTimerAction.class, params);
        }
    }

    protected Date getDueDate(ActivityExecution execution, Assignment assignment) {
        return (Date) execution.getVariable("dueDate");
    }
}
