/*
 * Carries one request from the mobile client to run an action on a card: the card's id, its JSON,
 * a sync id, a flag to skip the concurrent-modification check, and the action itself.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.action;

import java.io.Serializable;
import java.util.UUID;

public class CardActionExecutionRequest implements Serializable {

    /**
     * Only this setter returns the request, so it can start a chain; the other setters return
     * nothing.
     */
    protected UUID cardId;

    protected String cardJson;

    /**
     * The action interface also exposes a sync id and a skip flag, but marks both deprecated
     * there.
     */
    protected UUID syncId;

    /**
     * Defaults to false, so the check runs unless a caller sets this explicitly.
     */
    protected boolean skipConcurrentModificationCheck;

    protected MobileClientCardAction action;

    public UUID getCardId() {
        return cardId;
    }

    public CardActionExecutionRequest setCardId(UUID cardId) {
        this.cardId = cardId;
        return this;
    }

    public String getCardJson() {
        return cardJson;
    }

    public void setCardJson(String cardJson) {
        this.cardJson = cardJson;
    }

    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    public boolean isSkipConcurrentModificationCheck() {
        return skipConcurrentModificationCheck;
    }

    public void setSkipConcurrentModificationCheck(boolean skipConcurrentModificationCheck) {
        this.skipConcurrentModificationCheck = skipConcurrentModificationCheck;
    }

    public MobileClientCardAction getAction() {
        return action;
    }

    public void setAction(MobileClientCardAction action) {
        this.action = action;
    }
}
