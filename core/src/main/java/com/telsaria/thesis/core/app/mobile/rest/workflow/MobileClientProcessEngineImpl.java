/*
 * Serves mobile-client workflow requests on a card: starting a process, cancelling it, finishing
 * an assignment through a named transition, or running one pre-process transition handler as a
 * check. Each entry point validates the request, then loads the card and checks it against the
 * client's expected state in a short transaction. It then finds the handler chain for the process
 * and action name and runs the handler the request names. Only when that handler succeeds does a
 * ProcessActionCallback make the real workflow call, followed by the first post-process handler.
 * Errors are reported as an HTTP code and message in the returned result rather than thrown.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.TransitionHandlerExecutionResult;
import com.telsaria.thesis.core.app.mobile.rest.workflow.exception.ActionExecutionException;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.MobileClientTransitionHandler;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.ProcessTransitionHandlersChain;
import com.telsaria.thesis.core.app.workflow.ThesisWfEngine;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean("thesis_mobileClientProcessEngine")
public class MobileClientProcessEngineImpl implements MobileClientProcessEngine {

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MobileClientProcessDefinitionManager mobileClientProcessDefinitionManager;

    protected Log log = LogFactory.getLog(MobileClientProcessEngineImpl.class);

    /**
     * Attaches the process processId to the card and starts it once the pre-process handler
     * accepts the form data. The card's new proc is committed in its own transaction before any
     * handler runs, so the card-process link stays even if the handler then fails. The result is
     * 204 on start, 409 with the handler's message on handler failure, or the code carried by a
     * thrown exception.
     */
    @Override
    public ActionResult startProcess(ActionRequest request, UUID processId, List<Map<String, Object>> formCommitData) {
        ActionResult result = new ActionResult();
        log.info(String.format("Executing transition handler %s for card %s", request, request != null ? request.getCardId() : null));

        try {
            // Throws a 400 ActionExecutionException when required fields are missing; the catch
            // blocks below turn it into the result.
            validateActionRequest(request);

            Card card;
            Transaction tx = persistence.getTransaction();
            try {
                card = loadCard(request.getCardId());
                checkForConcurrentModification(card, request);
                setCardProcess(card, processId);
                tx.commit();
            } finally {
                tx.end();
            }

            // "commitData" carries the raw form rows to the handlers, and the proc is the one
            // setCardProcess has just assigned.
            HandlerExecutionVariables handlerExecutionVariables = new HandlerExecutionVariables();
            handlerExecutionVariables.setVariable("commitData", formCommitData);
            handlerExecutionVariables.setCard(card);
            handlerExecutionVariables.setProc(card.getProc());

            executeFormCommitTransitionHandler(card, request, handlerExecutionVariables, result, new ProcessActionCallback() {
                @Override
                public void executeProcessAction(ActionResult actionResult, HandlerExecutionVariables execVars) {
                    // The card's transaction has already ended, so a new one is opened and the
                    // card is reloaded by id. The initial process variables are copied over from
                    // the instance the handlers worked on. If the card has disappeared, nothing is
                    // started but 204 is still set.
                    Transaction tx = persistence.getTransaction();
                    try {
                        Card reloaded = persistence.getEntityManager().find(Card.class, card.getId());
                        if (reloaded != null) {
                            reloaded.setInitialProcessVariables(card.getInitialProcessVariables());
                            wfEngineAPI.startProcess(reloaded);
                        }
                        actionResult.setHttpCode("204");
                        tx.commit();
                    } finally {
                        tx.end();
                    }
                }

                @Override
                public void handlerExecutionChainFailed(ActionResult actionResult, HandlerExecutionVariables execVars) {
                    // Returns the message left by the failing handler with 409, so the client can
                    // show why it was rejected.
                    String message = execVars.getMessage();
                    actionResult.setHttpCode("409");
                    actionResult.setMessage(message);
                }
            });
            log.info("Process successfully started");
        } catch (ActionExecutionException actionException) {
            handleActionExecutionException(request, result, actionException);
        } catch (Exception e) {
            handleUnexpectedException(request, result, e);
        }
        return result;
    }

    /**
     * Works like startProcess but leaves the card's proc unchanged; processId is not read here.
     * The cancel call needs the injected engine to be a ThesisWfEngine. Any exception from the
     * cast or the cancel is caught below and reported as 500.
     */
    @Override
    public ActionResult cancelProcess(ActionRequest request, UUID processId, List<Map<String, Object>> formCommitData) {
        ActionResult result = new ActionResult();
        log.info(String.format("Executing transition handler %s for card %s", request, request != null ? request.getCardId() : null));

        try {
            validateActionRequest(request);

            Card card;
            Transaction tx = persistence.getTransaction();
            try {
                card = loadCard(request.getCardId());
                checkForConcurrentModification(card, request);
                tx.commit();
            } finally {
                tx.end();
            }

            HandlerExecutionVariables handlerExecutionVariables = new HandlerExecutionVariables();
            handlerExecutionVariables.setVariable("commitData", formCommitData);
            handlerExecutionVariables.setCard(card);
            handlerExecutionVariables.setProc(card.getProc());

            executeFormCommitTransitionHandler(card, request, handlerExecutionVariables, result, new ProcessActionCallback() {
                @Override
                public void executeProcessAction(ActionResult actionResult, HandlerExecutionVariables execVars) {
                    Transaction tx = persistence.getTransaction();
                    try {
                        Card reloaded = persistence.getEntityManager().find(Card.class, card.getId());
                        if (reloaded != null) {
                            ((ThesisWfEngine) wfEngineAPI).cancelProcessInCard(reloaded, execVars.getComment());
                        }
                        actionResult.setHttpCode("204");
                        tx.commit();
                    } finally {
                        tx.end();
                    }
                }

                @Override
                public void handlerExecutionChainFailed(ActionResult actionResult, HandlerExecutionVariables execVars) {
                    String message = execVars.getMessage();
                    actionResult.setHttpCode("409");
                    actionResult.setMessage(message);
                }
            });
            log.info("Process canceled");
        } catch (ActionExecutionException actionException) {
            handleActionExecutionException(request, result, actionException);
        } catch (Exception e) {
            handleUnexpectedException(request, result, e);
        }
        return result;
    }

    /**
     * Must run inside an open transaction. It reuses an existing CardProc link for this card and
     * process, or creates an active one, appends it to the card's procs list (creating the list
     * when null) and persists it. Either way, the proc then becomes the card's current process. An
     * unknown processId gives 409.
     */
    protected void setCardProcess(Card card, UUID processId) {
        EntityManager em = persistence.getEntityManager();
        Proc proc = em.find(Proc.class, processId);
        if (proc == null) {
            throw new ActionExecutionException(getMsg("ProcessAction.processNotFound"), "409");
        }

        CardProc cardProc = em.createQuery("select cp from wf$CardProc cp where cp.card.id = :cardId and cp.proc.id = :procId", CardProc.class)
                .setParameter("cardId", card.getId())
                .setParameter("procId", proc.getId())
                .getFirstResult();

        if (cardProc == null) {
            cardProc = metadata.create(CardProc.class);
            cardProc.setCard(card);
            cardProc.setProc(proc);
            cardProc.setActive(true);
            List<CardProc> cardProcs = card.getProcs();
            if (cardProcs == null) {
                cardProcs = new ArrayList<>();
                card.setProcs(cardProcs);
            }
            cardProcs.add(cardProc);
            em.persist(cardProc);
        }

        card.setProc(proc);
    }

    /**
     * Finishes the request's assignment. The outcome is the text after the last dot of the action
     * name: "Approval.Ok" finishes with "Ok". The comment collected by the handlers is passed
     * along.
     */
    @Override
    public ActionResult performProcessAction(ActionRequest request, List<Map<String, Object>> formCommitData) {
        return performFormCommitProcessAction(request, formCommitData, new ProcessActionCallback() {
            @Override
            public void executeProcessAction(ActionResult actionResult, HandlerExecutionVariables execVars) {
                String comment = execVars.getComment();
                // A malformed assignment id makes UUID.fromString throw, and that is reported as
                // 500.
                wfEngineAPI.finishAssignment(UUID.fromString(request.getAssignmentId()), StringUtils.substringAfterLast(request.getActionName(), "."), comment);
                actionResult.setHttpCode("204");
            }

            @Override
            public void handlerExecutionChainFailed(ActionResult actionResult, HandlerExecutionVariables execVars) {
                String message = execVars.getMessage();
                actionResult.setHttpCode("409");
                actionResult.setMessage(message);
            }
        });
    }

    /**
     * Shared path for form-commit actions. It validates the request, loads and checks the card,
     * and runs the named handler against the card's current proc with the form data. The callback
     * decides what happens on success or failure.
     */
    protected ActionResult performFormCommitProcessAction(ActionRequest request, List<Map<String, Object>> formCommitData, ProcessActionCallback processActionCallback) {
        ActionResult result = new ActionResult();
        log.info(String.format("Executing transition handler %s for card %s", request, request != null ? request.getCardId() : null));

        try {
            validateActionRequest(request);

            Card card;
            Transaction tx = persistence.getTransaction();
            try {
                card = loadCard(request.getCardId());
                checkForConcurrentModification(card, request);
                tx.commit();
            } finally {
                tx.end();
            }

            HandlerExecutionVariables handlerExecutionVariables = new HandlerExecutionVariables();
            handlerExecutionVariables.setVariable("commitData", formCommitData);
            handlerExecutionVariables.setCard(card);
            handlerExecutionVariables.setProc(card.getProc());

            executeFormCommitTransitionHandler(card, request, handlerExecutionVariables, result, processActionCallback);

            log.info("Action execution finished successfully");
        } catch (ActionExecutionException actionException) {
            handleActionExecutionException(request, result, actionException);
        } catch (Exception e) {
            handleUnexpectedException(request, result, e);
        }
        return result;
    }

    @Override
    public TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request) {
        return executeTransitionHandler(request, null);
    }

    @Override
    public TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request, UUID procId) {
        TransitionHandlerExecutionResult result = new TransitionHandlerExecutionResult();
        log.info(String.format("Executing transition handler %s for card %s", request, request != null ? request.getCardId() : null));

        try {
            validateActionRequest(request);

            Card card;
            Proc proc;
            Transaction tx = persistence.getTransaction();
            try {
                card = loadCard(request.getCardId());
                checkForConcurrentModification(card, request);
                proc = procId != null ?  persistence.getEntityManager().find(Proc.class, procId, "_local")
                        : card.getProc();
                tx.commit();
            } finally {
                tx.end();
            }

            String actionName = request.getActionName();
            String activity = actionName;
            String transition = null;
            // Splits at the last dot: "Approval.Ok" gives activity "Approval" and transition "Ok".
            // A name without a dot is used whole as the activity, and the transition stays null.
            if (actionName.contains(".")) {
                activity = StringUtils.substringBeforeLast(actionName, ".");
                transition = StringUtils.substringAfterLast(actionName, ".");
            }

            HandlerExecutionVariables handlerExecutionVariables = new HandlerExecutionVariables();
            handlerExecutionVariables.setCard(card);
            handlerExecutionVariables.setProc(proc);
            String assignmentId = request.getAssignmentId();
            // The assignment id is optional here, unlike in form-commit actions.
            if (StringUtils.isNotBlank(assignmentId)) {
                handlerExecutionVariables.setAssignmentId(UUID.fromString(assignmentId));
            }
            handlerExecutionVariables.setVariable("activity", activity);
            handlerExecutionVariables.setVariable("transition", transition);

            ProcessTransitionHandlersChain chain =
                    mobileClientProcessDefinitionManager.getProcessTransitionHandlersChain(proc, request.getActionName());
            // A missing chain and a missing handler both give the same 409 "action not found"
            // answer.
            if (chain == null) {
                throw new ActionExecutionException(getMsg("ProcessAction.actionNotFound"), "409");
            }

            MobileClientTransitionHandler handler = chain.getPreProcessTransitionHandler(request.getHandlerId());
            if (handler == null) {
                throw new ActionExecutionException(getMsg("ProcessAction.actionNotFound"), "409");
            }

            boolean successful = chain.executeHandler(handler, handlerExecutionVariables, false);

            result.setSuccessful(successful);
            // The card-update flag is copied only on success, but the message is always copied.
            // Both outcomes return HTTP 200, and failure shows only through the successful flag.
            if (successful) {
                result.setCardUpdateNeeded(handlerExecutionVariables.isCardUpdateNeeded());
            }
            result.setMessage(handlerExecutionVariables.getMessage());
            result.setHttpCode("200");
            log.info("Transition handler execution finished successfully");
        } catch (ActionExecutionException actionException) {
            handleActionExecutionException(request, result, actionException);
        } catch (Exception e) {
            handleUnexpectedException(request, result, e);
        }
        return result;
    }

    /**
     * Rejects requests made against a stale view of the card, with 409. Starting requires that no
     * engine process id is set yet, and cancelling requires that one is set. Any other action
     * needs the card's trimmed state to contain the request's state and its assignment to be
     * unfinished. A finished assignment is reported as a reassignment when its outcome was
     * REASSIGN_ACTION.
     */
    protected void checkForConcurrentModification(Card card, ActionRequest actionRequest) {
        if (actionRequest.getActionName().equals("START_PROCESS_ACTION")) {
            if (card.getJbpmProcessId() != null) {
                throw new ActionExecutionException(getMsg("ProcessAction.processAlreadyStarted"), "409");
            }
        } else if (actionRequest.getActionName().equals("CANCEL_PROCESS_ACTION")) {
            if (card.getJbpmProcessId() == null) {
                throw new ActionExecutionException(getMsg("ProcessAction.processNotRunned"), "409");
            }
        } else {
            if ((card.getState() == null) || !WfUtils.trimState(card).contains(actionRequest.getState())) {
                throw new ActionExecutionException(getMsg("ProcessAction.cardStateMismatch"), "409");
            } else {
                // An unknown assignment raises 404 from loadAssignment instead of 409.
                Assignment assignment = loadAssignment(actionRequest.getAssignmentId());
                if (assignment.getFinished() != null) {
                    if ("REASSIGN_ACTION".equals(assignment.getOutcome())) {
                        throw new ActionExecutionException(getMsg("ProcessAction.cardReassigned"), "409");
                    } else {
                        throw new ActionExecutionException(getMsg("ProcessAction.assignmentWasFinished"), "409");
                    }
                }
            }
        }
    }

    /**
     * Order matters: pre-process handler first, then on success the callback's workflow action,
     * then the first post-process handler, whose return value is ignored. On failure only the
     * failure callback runs and post-processing is skipped. With a null callback, this method sets
     * no result fields.
     */
    protected void executeFormCommitTransitionHandler(Card card, ActionRequest actionRequest,
                                                      HandlerExecutionVariables handlerExecutionVariables, ActionResult result,
                                                      @Nullable ProcessActionCallback processActionCallback) {
        ProcessTransitionHandlersChain chain =
                mobileClientProcessDefinitionManager.getProcessTransitionHandlersChain(card.getProc(), actionRequest.getActionName());
        if (chain == null) {
            throw new ActionExecutionException(getMsg("ProcessAction.actionNotFound"), "409");
        }
        MobileClientTransitionHandler handler = chain.getPreProcessTransitionHandler(actionRequest.getHandlerId());

        if (handler == null) {
            throw new ActionExecutionException(getMsg("ProcessAction.actionNotFound"), "409");
        } else {
            boolean successful = chain.executeHandler(handler, handlerExecutionVariables, true);
            if (successful) {
                if (processActionCallback != null) {
                    processActionCallback.executeProcessAction(result, handlerExecutionVariables);
                }
                MobileClientTransitionHandler postProcessTransitionHandler = chain.getFirstPostProcessTransitionHandler();
                if (postProcessTransitionHandler != null) {
                    chain.executeHandler(postProcessTransitionHandler, handlerExecutionVariables, true);
                }
            } else {
                if (processActionCallback != null) {
                    processActionCallback.handlerExecutionChainFailed(result, handlerExecutionVariables);
                }
            }
        }
    }

    /**
     * Looks up localized text in the message pack of this class's package.
     */
    protected String getMsg(String key) {
        return messages.getMessage(MobileClientProcessEngineImpl.class, key);
    }

    /**
     * Card id, action name and handler id are always required. For actions other than
     * START_PROCESS_ACTION and CANCEL_PROCESS_ACTION, state and assignment id are also required,
     * since the concurrency check reads both. Any gap gives 400.
     */
    protected void validateActionRequest(ActionRequest actionRequest) throws ActionExecutionException {
        boolean requiredParametersNotFilled = (actionRequest == null || StringUtils.isBlank(actionRequest.getActionName())
                || actionRequest.getCardId() == null || StringUtils.isBlank(actionRequest.getHandlerId()));
        List<String> actions = Lists.newArrayList("START_PROCESS_ACTION", "CANCEL_PROCESS_ACTION");
        if (!requiredParametersNotFilled
                && !actions.contains(actionRequest.getActionName())) {
            requiredParametersNotFilled = StringUtils.isBlank(actionRequest.getState()) ||
                    StringUtils.isBlank(actionRequest.getAssignmentId());
        }
        if (requiredParametersNotFilled) {
            log.info("Bad action parameters");
            throw new ActionExecutionException(getMsg("ProcessAction.badRequest"), "400");
        }
    }

    /**
     * Expected conflicts are logged at info, with the stack trace only at debug. The exception's
     * own code and message become the result.
     */
    protected void handleActionExecutionException(ActionRequest request, ActionResult result,
                                                  ActionExecutionException actionException) {
        log.info("Conflict during process action execution " + request);
        log.debug(ExceptionUtils.getStackTrace(actionException));
        result.setHttpCode(actionException.getHttpResponseCode());
        result.setMessage(actionException.getMessage());
    }

    /**
     * The full error goes to the log, and the client gets only 500 with a generic localized
     * message.
     */
    protected void handleUnexpectedException(ActionRequest request, ActionResult result, Exception e) {
        log.error("Exception during action " + request, e);
        result.setHttpCode("500");
        result.setMessage(getMsg("ProcessAction.serverError"));
    }

    /**
     * Loads the card with the "mobile-client-process-action" view and must run inside a
     * transaction. A missing card gives 404.
     */
    protected Card loadCard(UUID cardId) {
        EntityManager em = persistence.getEntityManager();
        Card card = em.find(Card.class, cardId, "mobile-client-process-action");
        if (card == null) {
            throw new ActionExecutionException(getMsg("ProcessAction.cardNotFound"), "404");
        }
        return card;
    }

    protected Assignment loadAssignment(String assignmentId) {
        Assignment assignment = persistence.getEntityManager().find(Assignment.class, UUID.fromString(assignmentId));
        if (assignment == null) {
            throw new ActionExecutionException(getMsg("ProcessAction.assignmentNotFound"), "404");
        }
        return assignment;
    }

    /**
     * Lets each public action plug its workflow call into executeFormCommitTransitionHandler.
     * executeProcessAction runs after a successful pre-process handler and before post-processing.
     * handlerExecutionChainFailed runs when that handler returns false.
     */
    protected interface ProcessActionCallback {

        void executeProcessAction(ActionResult actionResult, HandlerExecutionVariables execVars);

        void handlerExecutionChainFailed(ActionResult actionResult, HandlerExecutionVariables execVars);

    }
}
