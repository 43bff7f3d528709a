/*
 * Runs one mobile-client action against a card as a template method. It first checks the arguments
 * and validates the action. Then, inside one transaction, it loads the card, rejects changes that
 * cannot be resolved and, if enabled, compares the client's card JSON with the stored card,
 * returning a conflict response when they differ. After the transaction ends, the subclass's own
 * execute runs the action, and the success response carries a freshly converted card payload.
 * Subclasses supply loading, validation and the action itself, and may override the hooks.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.app.sync.CardDifferenceBuilder;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionsExecutionResponse;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardDifference;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

public abstract class AbstractActionExecutor<T extends MobileClientCardAction> implements ActionExecutor<T> {
    @Inject
    protected CardDifferenceBuilder cardDifferenceBuilder;
    @Inject
    protected CardPayloadManager cardPayloadManager;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected MobileClientActionsExecutionManager mobileClientActionsExecutionManager;

    /**
     * Uses getClass(), so the log category is the concrete subclass, not this abstract class.
     */
    protected Log log = LogFactory.getLog(getClass());


    @Override
    public CardActionsExecutionResponse execute(UUID cardId, CardActionExecutionRequest request, T action) {
        Preconditions.checkNotNull(cardId);
        Preconditions.checkNotNull(request);
        Preconditions.checkNotNull(action);

        // The card id in this message comes from the request, not from the cardId argument.
        log.info(String.format("Execution action %s for card %s", request.getAction(), request.getCardId()));

        // Validation happens before any transaction opens, so an invalid action throws without the
        // card ever being loaded.
        validateAction(action);

        Card card;
        Transaction tx = persistence.getTransaction();
        try {
            card = loadCard(cardId);
            checkForUnresolvableModification(card, action);
            // The comparison runs only when the subclass requires it and the client has not asked
            // to skip it.
            if (cardConcurrentModificationCheckRequired() && !request.isSkipConcurrentModificationCheck()) {
                CardActionsExecutionResponse concurrentModificationResponse =
                        cardConcurrentModificationCheck(card, request.getCardJson());
                if (concurrentModificationResponse != null) {
                    // Returning here skips the commit, but the finally block still ends the
                    // transaction, and the action is not executed.
                    return concurrentModificationResponse;
                }
            }
            beforeActionExecution(card, action);
            tx.commit();
        } finally {
            tx.end();
        }

        // The action runs after tx.end(), outside the transaction that loaded the card, and works
        // on that same card instance.
        execute(card, action);

        log.info("Action successfully completed for card " + request.getCardId());

        return getSuccessfulResponse(card);
    }

    protected abstract void execute(Card card, T action);

    protected abstract Card loadCard(UUID cardId);

    protected abstract void validateAction(T action) throws UnresolvableConflictException;

    /**
     * Defaults to true; a subclass returns false to skip the comparison with the client's card
     * JSON entirely.
     */
    protected boolean cardConcurrentModificationCheckRequired() {
        return true;
    }

    /**
     * Empty by default; a subclass throws UnresolvableConflictException here to refuse the action
     * while the card is loaded inside the transaction.
     */
    protected void checkForUnresolvableModification(Card card, T action) throws UnresolvableConflictException {

    }

    protected void beforeActionExecution(Card card, T action) {

    }

    /**
     * Returns null when the client's JSON matches the card, which the caller reads as no conflict.
     * Otherwise it returns a 409 response marked resolvable that carries the server's card payload
     * and the computed difference.
     */
    protected CardActionsExecutionResponse cardConcurrentModificationCheck(Card card,
                                                                           String cardJson) {
        CardDifferenceBuilder.CardDifferenceResult cardDifferenceResult = cardDifferenceBuilder.build(card, cardJson);
        CardDifference cardDifference = cardDifferenceResult.getCardDifference();
        if (isCardChanged(cardDifference)) {
            log.debug("Card was changed. Difference is " + cardDifference);
            CardActionsExecutionResponse response = new CardActionsExecutionResponse();
            response.setResolvable(true);
            response.setCardPayload(cardDifferenceResult.getCardPayload());
            response.setDifference(cardDifference);
            response.setCode(HttpStatus.CONFLICT.value());
            return response;
        }
        return null;
    }


    /**
     * Any one non-empty list counts as a change: for example, a single new comment id with no
     * changed properties still makes this return true.
     */
    protected boolean isCardChanged(CardDifference cardDifference) {
        return !cardDifference.getChangedProperties().isEmpty()
                || !cardDifference.getAddedAttachmentIds().isEmpty()
                || !cardDifference.getRemovedAttachmentIds().isEmpty()
                || !cardDifference.getNewCommentIds().isEmpty();
    }

    protected CardActionsExecutionResponse getSuccessfulResponse(Card card) {
        CardActionsExecutionResponse response = new CardActionsExecutionResponse();
        response.setSuccessful(true);
        response.setCode(HttpStatus.OK.value());
        response.setCardPayload(getCardPayload(card));
        return response;
    }

    /**
     * Converts a one-element list and takes its first entry; if the conversion returns nothing,
     * the payload is null and the success response carries none.
     */
    protected CardPayload getCardPayload(Card card) {
        List<CardPayload> cardPayloads = cardPayloadManager.convertToCardPayload(Lists.newArrayList(card), true);
        return CollectionUtils.isNotEmpty(cardPayloads) ? cardPayloads.get(0) : null;
    }

    /**
     * The message key is looked up relative to the concrete subclass, so each executor resolves
     * keys from its own message pack.
     */
    protected String getMsg(String key) {
        return messages.getMessage(getClass(), key);
    }
}
