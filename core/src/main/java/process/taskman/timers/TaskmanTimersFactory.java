/*
 * Supplies the due date for assignment timers: when the assignment's card is a Task, the due date
 * is that task's planned finish date-time, and any other card gives null.
 */
package process.taskman.timers;

import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Date;

import org.jbpm.api.activity.ActivityExecution;

import process.endorsement.timers.EndorsementTimersFactory;

public class TaskmanTimersFactory extends EndorsementTimersFactory {
    @Override
    protected Date getDueDate(ActivityExecution execution, Assignment assignment) {
        if (assignment.getCard() instanceof Task) {
            return ((Task) assignment.getCard()).getFinishDateTimePlan();
        }
        return null;
    }
}
