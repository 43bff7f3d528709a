/*
 * Handles the mobile client's "startResolutionProcess" action, which starts a new process from an
 * ongoing resolution. The action is accepted only when three things hold: the card's current
 * process has code "Resolution" and a running engine process, the given assignment exists and is
 * unfinished, and that assignment belongs to a Resolution process. Before execution it records
 * whether the card is in the "Resolution" state. It then finishes the assignment with outcome "Ok"
 * and links the card to the requested process through the inherited setCardProcess. When starting
 * a Doc that was in that state, the callback sets the document's resolution text to a message
 * followed by the new process's localized name.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.process;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.DependsOn;

@ManagedBean(StartResolutionProcessExecutor.NAME)
@DependsOn("thesis_mobileClientActionsExecutionManager")
public class StartResolutionProcessExecutor extends StartProcessExecutor {

    public static final String NAME = "thesis_startResolutionProcessActionExecutor";

    /**
     * Holds the Resolution-state check for the callback; cleared in execute after the superclass's
     * own cleanup.
     */
    protected ThreadLocal<Boolean> isCardOnResolutionTl = new ThreadLocal<>();

    @Override
    @PostConstruct
    public void register() {
        // Overrides the parent registration so this bean is registered under
        // "startResolutionProcess" instead of "startProcess".
        mobileClientActionsExecutionManager.registerExecutor("startResolutionProcess", NAME);
    }

    @Override
    protected void execute(final Card card, MobileClientProcessAction action) {
        try {
            super.execute(card, action);
        } finally {
            isCardOnResolutionTl.remove();
        }
    }

    @Override
    protected ProcessActionCallback getProcessActionCallback(final Card card, MobileClientProcessAction action) {
        return new ProcessActionCallback() {
            @Override
            public void executeProcessAction(HandlerExecutionVariables handlerExecutionVariables) {
                Transaction tx = persistence.getTransaction();
                try {
                    EntityManager em = persistence.getEntityManager();
                    Card reloaded = em.find(Card.class, card.getId());
                    if (reloaded != null) {
                        reloaded.setInitialProcessVariables(card.getInitialProcessVariables());
                        // card.getProc() is the requested process set earlier by setCardProcess,
                        // cast to TsProc for its localized caption. For example, the text becomes
                        // the message, a space, then that caption.
                        if (reloaded instanceof Doc && BooleanUtils.isTrue(isCardOnResolutionTl.get()))
                            ((Doc) reloaded).setResolution(getMsg("StartResolutionProcessAction.startedProcess") + " " + ((TsProc) card.getProc()).getLocName().getLocalizedCaption());
                        wfEngineAPI.startProcess(reloaded);
                    }
                    tx.commit();
                } finally {
                    tx.end();
                }
            }

            @Override
            public void handlerExecutionChainFailed(HandlerExecutionVariables handlerExecutionVariables) {
                throw new UnresolvableConflictException(handlerExecutionVariables.getMessage());
            }
        };
    }

    @Override
    protected void beforeActionExecution(Card card, MobileClientProcessAction action) {
        // The state check runs before the assignment is finished, so it reflects the card as it
        // was when the request arrived.
        isCardOnResolutionTl.set(isCardOnResolution(card));
        // Finishing the assignment comes before the card is pointed at the new process, and the
        // whole method replaces the parent's hook.
        finishResolutionAssignment(action);
        setCardProcess(card, action.getProcessId());
    }

    @Override
    protected void checkForUnresolvableModification(Card card, MobileClientProcessAction action) {
        Proc proc = card.getProc();
        // All three conditions must hold: the engine process id is set, a process exists, and its
        // code is "Resolution". Anything else is rejected with the "should be active" message.
        if (card.getJbpmProcessId() != null && proc != null && "Resolution".equals(proc.getCode())) {
            Assignment assignment = loadAssignment(action.getAssignmentId());
            if (assignment.getFinished() != null) {
                throw new UnresolvableConflictException(getMsg("ProcessAction.assignmentWasFinished"));
            }

            if (!isValidResolutionAssignment(assignment)) {
                throw new UnresolvableConflictException(getMsg("StartResolutionProcessAction.invalidResolutionAssignment"));
            }
        } else {
            throw new UnresolvableConflictException(getMsg("StartResolutionProcessAction.resolutionProcessShouldBeActive"));
        }
    }

    protected void finishResolutionAssignment(MobileClientProcessAction action) {
        // Finishes the action's assignment with outcome "Ok" and a null last argument.
        wfEngineAPI.finishAssignment(action.getAssignmentId(), "Ok", null);
    }

    protected Assignment loadAssignment(UUID assignmentId) {
        // Loads with the "assignment-mobile-rest" view; a missing assignment becomes an
        // unresolvable conflict rather than a null.
        Assignment assignment = persistence.getEntityManager().find(Assignment.class, assignmentId,
                "assignment-mobile-rest");
        if (assignment == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.assignmentNotFound"));
        }
        return assignment;
    }

    protected boolean isValidResolutionAssignment(Assignment assignment) {
        // An assignment counts as valid only if its own process has the code "Resolution".
        return "Resolution".equals(assignment.getProc().getCode());
    }

    protected boolean isCardOnResolution(Card card) {
        return WfUtils.isCardInState(card, "Resolution");
    }
}
