package com.telsaria.thesis.core.remoting.exception;

import java.util.UUID;

/**
 * Checked exception of the operations on a card of a remote server (process start and signals,
 * state storing, file transfer). Keeps the id of the card concerned, when there is one.
 */
public class RemotingException extends Exception {

    private static final long serialVersionUID = 6049207435541066361L;

    protected UUID cardId;

    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, UUID cardId) {
        super(message);
        this.cardId = cardId;
    }

    public RemotingException(Throwable cause) {
        super(cause);
    }

    public RemotingException(Throwable cause, UUID cardId) {
        super(cause);
        this.cardId = cardId;
    }

    public UUID getCardId() {
        return cardId;
    }

    /**
     * The message with the card it concerns, for the log.
     */
    public String getCardMessage() {
        return cardId == null ? getMessage() : String.format("Remote operation on card %s failed: %s", cardId, getMessage());
    }
}
