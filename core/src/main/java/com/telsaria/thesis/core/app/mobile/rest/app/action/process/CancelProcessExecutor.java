/*
 * Cancels a card's workflow process for mobile "cancelProcess" actions. The callback built here
 * runs after the card's pre-process transition handlers succeed. It reloads the card in a new
 * transaction and asks the Thesis workflow engine to cancel its process with the handlers'
 * comment. A failed chain becomes an UnresolvableConflictException. The only modification check is
 * that the card has a process.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.process;

import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.thesis.core.app.workflow.ThesisWfEngine;
import com.telsaria.workflow.core.entity.Card;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.springframework.context.annotation.DependsOn;

@ManagedBean(CancelProcessExecutor.NAME)
@DependsOn("thesis_mobileClientActionsExecutionManager")
public class CancelProcessExecutor extends ProcessActionExecutor<MobileClientProcessAction> {

    public static final String NAME = "thesis_cancelProcessActionExecutor";

    @PostConstruct
    public void register() {
        mobileClientActionsExecutionManager.registerExecutor("cancelProcess", NAME);
    }

    @Override
    protected boolean cardConcurrentModificationCheckRequired() {
        // Tells the base executor that no card concurrent-modification check is required for
        // cancelling.
        return false;
    }

    @Override
    protected ProcessActionCallback getProcessActionCallback(final Card card, final MobileClientProcessAction action) {
        return new ProcessActionCallback() {
            @Override
            public void executeProcessAction(HandlerExecutionVariables variables) {

                // The card is found again by id inside this transaction, so a card deleted
                // meanwhile is skipped and the transaction still commits. end() in finally closes
                // the transaction when cancellation throws, leaving commit unreached.
                Transaction tx = persistence.getTransaction();
                try {
                    Card reloaded = persistence.getEntityManager().find(Card.class, card.getId());
                    if (reloaded != null) {
                        ((ThesisWfEngine) wfEngineAPI).cancelProcessInCard(reloaded, variables.getComment());
                    }
                    tx.commit();
                } finally {
                    tx.end();
                }
            }

            @Override
            public void handlerExecutionChainFailed(HandlerExecutionVariables variables) {
                throw new UnresolvableConflictException(variables.getMessage());
            }
        };
    }

    @Override
    protected void checkForUnresolvableModification(Card card, MobileClientProcessAction action) {
        if (card.getJbpmProcessId() == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.noCardProcess"));
        }
    }
}
