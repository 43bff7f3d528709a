package com.telsaria.thesis.core.remoting.exception;

import java.util.UUID;

/**
 * A failure of a card exchange with another server; carries the id of the card concerned where there
 * is one, for the log.
 */
public class RemotingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final UUID cardId;

    public RemotingException(String message) {
        this(message, (UUID) null);
    }

    public RemotingException(String message, UUID cardId) {
        super(message);
        this.cardId = cardId;
    }

    public RemotingException(Throwable cause) {
        this(cause, null);
    }

    public RemotingException(Throwable cause, UUID cardId) {
        super(cause);
        this.cardId = cardId;
    }

    public UUID getCardId() {
        return cardId;
    }

    /** The message with the card it concerns. */
    public String getCardMessage() {
        return cardId != null ? "Card " + cardId + ": " + getMessage() : getMessage();
    }
}
