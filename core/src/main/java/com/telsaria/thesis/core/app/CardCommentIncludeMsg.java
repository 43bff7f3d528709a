package com.telsaria.thesis.core.app;

import java.io.Serializable;
import java.util.UUID;

/**
 * Cluster message that a comment was added to a card: every node keeps it until the delayed comment
 * notification has been sent, then marks it notified.
 */
public class CardCommentIncludeMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    public UUID cardId;
    public UUID cardCommentId;
    public boolean notified;

    public CardCommentIncludeMsg(UUID cardId, UUID cardCommentId) {
        this.cardId = cardId;
        this.cardCommentId = cardCommentId;
    }
}
