/*
 * Base executor for mobile process actions: it loads the card with the mobile view, checks the
 * request and runs the action through the card process's transition handler chain. execute splits
 * the action name into activity and transition. It packs them with the form commit data, card,
 * process and assignment id into HandlerExecutionVariables. These go to
 * executeFormCommitTransitionHandler together with the subclass's callback. That method runs the
 * pre-process chain, then calls the callback's success or failure method and, on success, the
 * post-process chain.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.process;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.thesis.core.app.mobile.rest.app.action.AbstractActionExecutor;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.MobileClientProcessDefinitionManager;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.MobileClientTransitionHandler;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.ProcessTransitionHandlersChain;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract class used to execute process actions (including process specific actions)
 */
public abstract class ProcessActionExecutor<T extends MobileClientProcessAction> extends AbstractActionExecutor<T> {

    @Inject
    protected WfEngineAPI wfEngineAPI;
    @Inject
    protected MobileClientProcessDefinitionManager mobileClientProcessDefinitionManager;


    @Override
    protected void execute(Card card, T action) {
        log.info(String.format("Executing process action %s for card %s", action, card));

        try {
            String actionName = action.getActionName();
            // Splits at the last dot: "approval.Ok" gives activity "approval" and transition "Ok",
            // and "a.b.c" gives "a.b" and "c". A name without a dot becomes the activity, with a
            // null transition.
            String activity = actionName;
            String transition = null;

            if (actionName.contains(".")) {
                activity = StringUtils.substringBeforeLast(actionName, ".");
                transition = StringUtils.substringAfterLast(actionName, ".");
            }

            HandlerExecutionVariables handlerExecutionVariables = new HandlerExecutionVariables();
            handlerExecutionVariables.setVariable("commitData", action.getFormCommitData());
            handlerExecutionVariables.setCard(card);
            handlerExecutionVariables.setProc(card.getProc());
            handlerExecutionVariables.setAssignmentId(action.getAssignmentId());
            handlerExecutionVariables.setVariable("activity", activity);
            handlerExecutionVariables.setVariable("transition", transition);

            // The callback is built per call, so it can capture this card and action.
            executeFormCommitTransitionHandler(card, action, handlerExecutionVariables, getProcessActionCallback(card, action));
        } catch (Exception e) {
            // The subclass hook runs before the exception is rethrown unchanged; the success log
            // below is then skipped.
            onExecutionException(card, action, e);
            throw e;
        }

        log.info("Action execution finished successfully");
    }

    @Override
    protected Card loadCard(UUID cardId) {
        EntityManager em = persistence.getEntityManager();

        // Loads with the mobile-client-process-action view; an unknown id becomes a cardNotFound
        // conflict rather than null.
        Card card = em.find(Card.class, cardId, "mobile-client-process-action");
        if (card == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.cardNotFound"));
        }
        return card;
    }

    @Override
    protected void validateAction(T action) throws UnresolvableConflictException {
        // Handler id and action name are both required, since the chain lookup uses the name and
        // the pre-process handler lookup uses the id.
        if (action == null || StringUtils.isBlank(action.getHandlerId()) || StringUtils.isBlank(action.getActionName())) {
            log.info("Bad action parameters");
            throw new UnresolvableConflictException(getMsg("ProcessAction.badRequest"));
        }
    }

    protected abstract ProcessActionCallback getProcessActionCallback(Card card, T action);

    protected void onExecutionException(Card card, T action, Exception e) {
    }

    protected void executeFormCommitTransitionHandler(Card card, T action, HandlerExecutionVariables handlerExecutionVariables, @Nullable ProcessActionCallback processActionCallback) {
        // The chain is looked up by the card's process and the full action name. A missing chain
        // and a missing pre-process handler for the id both give actionNotFound.
        ProcessTransitionHandlersChain processHandlers = mobileClientProcessDefinitionManager.getProcessTransitionHandlersChain(card.getProc(), action.getActionName());
        if (processHandlers == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.actionNotFound"));
        }
        MobileClientTransitionHandler preProcessHandler = processHandlers.getPreProcessTransitionHandler(action.getHandlerId());
        if (preProcessHandler == null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.actionNotFound"));
        }
        // executeHandler returns whether the chain succeeded; the result is negated into a failure
        // flag.
        boolean executionChainFailed = !processHandlers.executeHandler(preProcessHandler, handlerExecutionVariables, true);

        if (executionChainFailed) {
            if (processActionCallback != null) {
                processActionCallback.handlerExecutionChainFailed(handlerExecutionVariables);
            }
        } else {
            // On success the process action runs before the post-process handlers. A null callback
            // skips only the callback steps, and a missing post-process handler skips that stage.
            if (processActionCallback != null) {
                processActionCallback.executeProcessAction(handlerExecutionVariables);
            }
            MobileClientTransitionHandler firstPostProcessHandler = processHandlers.getFirstPostProcessTransitionHandler();
            if (firstPostProcessHandler != null) {
                processHandlers.executeHandler(firstPostProcessHandler, handlerExecutionVariables, true);
            }
        }

    }
}
