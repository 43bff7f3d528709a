/*
 * Runs a mobile client's action on a card and turns the outcome into an HTTP-style code on the
 * response. processRequest loads the card, locks on the request's sync id, checks the action log
 * for a replay, and then hands off to executeAction. executeAction finds an executor bean by
 * action id in the registry that registerExecutor fills. An action id must be registered before a
 * request for it arrives, or the request gets 501. A sync id is written to the log only after the
 * executor returns a successful response, and the next request with that id is answered without
 * running the action again.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionsExecutionResponse;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardValidationException;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

@ManagedBean(MobileClientActionsExecutionManager.NAME)
public class MobileClientActionsExecutionManager {

    public static final String NAME = "thesis_mobileClientActionsExecutionManager";

    /**
     * Maps an action id to the bean name of its executor; it is filled through registerExecutor.
     */
    protected Map<String, String> actionExecutorsRegistry = Maps.newHashMap();

    /**
     * A weak interner returns one canonical UUID instance for equal values, so two requests
     * carrying equal but separate UUID objects lock the same monitor. An entry can be collected
     * once no thread holds it.
     */
    private final Interner<UUID> syncIdLocks = Interners.newWeakInterner();

    @Inject
    protected Messages messages;
    @Inject
    protected CardPayloadManager cardPayloadManager;
    @Inject
    protected MobileClientActionLogManager actionLogManager;

    protected Log log = LogFactory.getLog(MobileClientActionsExecutionManager.class);

    /**
     * Returns 404, 208, 501, 409 or 500, or passes the executor's own response through unchanged.
     * A CardValidationException is not mapped to a code and reaches the caller.
     */
    public CardActionsExecutionResponse processRequest(CardActionExecutionRequest request) {
        CardActionsExecutionResponse response = new CardActionsExecutionResponse();
        UUID cardId = request.getCardId();
        MobileClientCardAction action = request.getAction();

        // A missing card gives 404 before any executor is looked up.
        Card card = NewTx.find(Card.class, cardId);
        if (card == null) {
            response.setErrorMessage(
                    messages.formatMessage(MobileClientActionsExecutionManager.class, "MobileClientActionsExecutionManager.cardNotFound", action.getActionId())
            );
            response.setCode(HttpStatus.NOT_FOUND.value());
            return response;
        }

        // With a null sync id, the lock is a fresh object that no other thread shares, so such
        // requests never wait for each other. They are also never checked against the log or
        // written to it.
        UUID actionSyncId = request.getSyncId();
        // Requests with the same sync id are processed one at a time.
        Object syncLock = actionSyncId != null ? syncIdLocks.intern(actionSyncId) : new Object();
        synchronized (syncLock) {
            // Replays of an already logged sync id get 208 with the current card, so the action is not
            // run a second time.
            if (actionSyncId != null && actionLogManager.isActionAlreadyExecuted(actionSyncId)) {
                log.info(String.format("Action %s for card %s is already executed", request.getAction(), request.getCardId()));
                // A replay is marked successful with code 208 and carries the card's current
                // payload, not the result of a new run.
                fillSuccessfulResponse(response, card, HttpStatus.ALREADY_REPORTED);
                return response;
            }

            try {
                CardActionsExecutionResponse actionsExecutionResponse = executeAction(action, card, request);
                if (actionsExecutionResponse != null) {
                    // Only successful results are logged, so a conflict or an error can be retried
                    // with the same sync id.
                    if ((actionSyncId != null && actionsExecutionResponse.isSuccessful())) {
                        actionLogManager.storeAction(actionSyncId);
                    }
                    return actionsExecutionResponse;
                } else {
                    // A null result means no executor is registered for the action id, which gives
                    // 501.
                    response.setErrorMessage(
                            messages.formatMessage(MobileClientActionsExecutionManager.class, "MobileClientActionsExecutionManager.actionNotSupported", action.getActionId())
                    );
                    response.setCode(HttpStatus.NOT_IMPLEMENTED.value());
                    return response;
                }
            } catch (UnresolvableConflictException ex) {
                // The card payload loaded before the action is attached, so the client can compare
                // it with its own copy.
                log.debug("Unresolvable conflict exception: ", ex);
                response.setErrorMessage(ex.getMessage());
                response.setCardPayload(getCardPayload(card));
                response.setCode(HttpStatus.CONFLICT.value());
            } catch (CardValidationException e) {
                throw e;
            } catch (Exception ex) {
                // Any other failure becomes 500 with a localized message, and the sync id stays
                // unlogged.
                log.error("Unexpected exception", ex);
                response.setErrorMessage(
                        messages.getMessage(MobileClientActionsExecutionManager.class, "MobileClientActionsExecutionManager.unexpectedError")
                );
                response.setCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        }

        // Reached only after the conflict or unexpected-error branch has filled the response.
        return response;
    }

    protected CardActionsExecutionResponse executeAction(MobileClientCardAction action,
                                                         Card card,
                                                         CardActionExecutionRequest request) {
        // An action id with no entry gives a null bean name, isNotBlank is false, the method
        // returns null, and processRequest answers 501. The same happens if AppBeans yields null
        // for the name.
        String beanId = actionExecutorsRegistry.get(action.getActionId());
        if (StringUtils.isNotBlank(beanId)) {
            ActionExecutor<MobileClientCardAction> actionExecutor = AppBeans.get(beanId);
            if (actionExecutor != null) {
                // Passes the card id, not the card, so the executor reloads it inside its own
                // transaction.
                return actionExecutor.execute(card.getId(), request, request.getAction());
            }
        }
        return null;
    }

    /**
     * Used for the replay path, where no executor response exists to return.
     */
    protected void fillSuccessfulResponse(CardActionsExecutionResponse response, Card card, HttpStatus status) {
        response.setSuccessful(true);
        response.setCode(status.value());
        response.setCardPayload(getCardPayload(card));
    }

    protected CardPayload getCardPayload(Card card) {
        // Wraps the single card in a list because the converter works on lists.
        // CollectionUtils.isNotEmpty also covers a null result, so the payload is null when
        // nothing comes back.
        List<CardPayload> cardPayloads = cardPayloadManager.convertToCardPayload(Lists.newArrayList(card), true);
        return CollectionUtils.isNotEmpty(cardPayloads) ? cardPayloads.get(0) : null;
    }

    /**
     * A second call with the same action id replaces the earlier bean name.
     */
    public void registerExecutor(String actionId, String beanName) {
        actionExecutorsRegistry.put(actionId, beanName);
    }
}
