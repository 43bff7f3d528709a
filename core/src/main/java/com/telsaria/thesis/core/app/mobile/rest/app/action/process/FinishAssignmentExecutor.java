/*
 * Finishes a workflow assignment for mobile "finishAssignment" actions. Validation requires a
 * state and an assignment id on top of the base checks. The modification check rejects a card
 * whose state no longer matches, as well as an assignment that is already finished. Once the
 * pre-process handlers succeed, the callback finishes the assignment with the outcome taken from
 * the action name.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.process;

import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;

@ManagedBean(FinishAssignmentExecutor.NAME)
@DependsOn("thesis_mobileClientActionsExecutionManager")
public class FinishAssignmentExecutor extends ProcessActionExecutor<MobileClientProcessAction> {

    public static final String NAME = "thesis_finishAssignmentActionExecutor";

    @PostConstruct
    public void register() {
        mobileClientActionsExecutionManager.registerExecutor("finishAssignment", NAME);
    }

    @Override
    protected ProcessActionCallback getProcessActionCallback(final Card card, final MobileClientProcessAction action) {
        return new ProcessActionCallback() {
            @Override
            public void executeProcessAction(HandlerExecutionVariables variables) {
                String comment = variables.getComment();
                // The outcome is the part after the last dot, e.g. "approval.Ok" gives "Ok"; this
                // is the same split the base execute uses for the transition variable.
                wfEngineAPI.finishAssignment(action.getAssignmentId(), StringUtils.substringAfterLast(action.getActionName(), "."), comment);
            }

            @Override
            public void handlerExecutionChainFailed(HandlerExecutionVariables variables) {
                throw new UnresolvableConflictException(variables.getMessage());
            }
        };
    }

    @Override
    protected void checkForUnresolvableModification(Card card, MobileClientProcessAction action) {
        // The card's trimmed state must contain the state the client acted on; a null card state
        // fails first.
        if (card.getState() == null || !WfUtils.trimState(card).contains(action.getState())) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.cardStateMismatch"));
        }

        Assignment assignment = loadAssignment(action.getAssignmentId());

        // A finished assignment yields one of two messages: cardReassigned when its outcome is
        // REASSIGN_ACTION, and assignmentWasFinished for any other outcome.
        if (assignment.getFinished() != null) {
            if ("REASSIGN_ACTION".equals(assignment.getOutcome())) {
                throw new UnresolvableConflictException(getMsg("ProcessAction.cardReassigned"));
            } else {
                throw new UnresolvableConflictException(getMsg("ProcessAction.assignmentWasFinished"));
            }
        }
    }

    @Override
    protected void validateAction(MobileClientProcessAction action) throws UnresolvableConflictException {
        // Base checks run first, so a null action is rejected before its state is read.
        super.validateAction(action);

        if (StringUtils.isBlank(action.getState()) || action.getAssignmentId() == null) {
            log.info("Bad action parameters");
            throw new UnresolvableConflictException(getMsg("ProcessAction.badRequest"));
        }
    }

    protected Assignment loadAssignment(UUID assignmentId) {
        // A missing assignment becomes a conflict instead of a null return, so the caller reads
        // its fields directly.
        Assignment assignment = persistence.getEntityManager().find(Assignment.class, assignmentId);
        if (assignment == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.assignmentNotFound"));
        }
        return assignment;
    }
}
