/*
 * Prototype Spring bean that adapts the base constructor for task cards. It hides several
 * transitions from the future view, keeps "DelayedStart" assignments in history only while they
 * are unfinished, and sends arcs into "DelayedStart" on to "IsSelfAssignedTaskAfterStart".
 */
package com.telsaria.thesis.web.ui.common.bpmn.constructors;

import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(TaskmanBpmnRepositoryConstructor.NAME)
@Scope("prototype")
public class TaskmanBpmnRepositoryConstructor extends BpmnRepositoryConstructor {

    public static final String NAME = "thesis_TaskmanBpmnRepositoryConstructor";

    @Override
    public Iterable<ActivityTransactionNodes> getNextPossibleArcsByNode(ActivityNode node) {
        Iterable<ActivityTransactionNodes> transactionNodeses = super.getNextPossibleArcsByNode(node);
        // c.card must be a Task here; any other card type makes this cast throw
        // ClassCastException.
        Task task = (Task) c.card;
        // Drops the initiator finish and reassign, reassign and start-date-change arcs. Refuse
        // arcs are kept only when the task allows refusal.
        return StreamSupport.stream(transactionNodeses.spliterator(), false)
                .filter(
                        input -> !input.getName().equals("FinishByInitiator") &&
                                !input.getName().equals("ReassignByInitiator") &&
                                !input.getName().equals("Reassign") &&
                                !input.getName().equals("ChangeStartDate") &&

                                (!input.getName().equals("Refuse") || task.getRefuseEnabled())
                ).collect(Collectors.toList());
    }

    @Override
    public boolean isHistoryAssignment(Assignment assignment) {
        // The base check runs first and returns false for a null name, so getName() is non-null by
        // the time it is compared. A "DelayedStart" assignment stays in history only until it
        // finishes; other assignments follow the base rule.
        return super.isHistoryAssignment(assignment) &&
                (!assignment.getName().equals("DelayedStart") || assignment.getFinished() == null);
    }

    @Override
    public ActivityNode getActualFutureActivityNode(ActivityTransactionNodes transactionNodes) {
        // Arcs leading to "DelayedStart" continue from "IsSelfAssignedTaskAfterStart" instead, so
        // future expansion skips the DelayedStart step.
        if (transactionNodes.getDestination().equals("DelayedStart")) {
            return c.graph.getNodeByName("IsSelfAssignedTaskAfterStart");
        } else {
            return super.getActualFutureActivityNode(transactionNodes);
        }
    }
}
