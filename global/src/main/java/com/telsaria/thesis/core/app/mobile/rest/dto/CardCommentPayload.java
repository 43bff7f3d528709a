/*
 * Carries one card comment as a serializable, mutable bean: identifiers, timestamp, state, text,
 * sender and substituted sender, outcome, parent comment and type. Every setter returns this, so a
 * payload can be filled in a single chain. Identity rests on id alone through equals and hashCode.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class CardCommentPayload implements Serializable {

    protected UUID id; //CardComment ID

    protected Date createTs; //CardComment create date

    protected UUID cardId; //Card ID

    protected String state; //CardComment state

    protected String comment; //CardComment text

    protected UUID senderId; //CardComment sender User ID

    protected UUID substitutedSenderId; //CardComment substituted sender User ID

    protected String outcome; //CardComment outcome

    protected UUID parentId; //CardComment parent ID

    protected String commentType; //CardComment Type

    public UUID getId() {
        return id;
    }

    public CardCommentPayload setId(UUID id) {
        this.id = id;
        return this;
    }

    public Date getCreateTs() {
        return createTs;
    }

    public CardCommentPayload setCreateTs(Date createTs) {
        this.createTs = createTs;
        return this;
    }

    public String getState() {
        return state;
    }

    public CardCommentPayload setState(String state) {
        this.state = state;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public CardCommentPayload setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public UUID getSenderId() {
        return senderId;
    }

    public CardCommentPayload setSenderId(UUID senderId) {
        this.senderId = senderId;
        return this;
    }

    public UUID getSubstitutedSenderId() {
        return substitutedSenderId;
    }

    /**
     * Named setSubstitutedSender although it fills substitutedSenderId, which
     * getSubstitutedSenderId reads back.
     */
    public CardCommentPayload setSubstitutedSender(UUID substitutedSenderId) {
        this.substitutedSenderId = substitutedSenderId;
        return this;
    }

    public String getOutcome() {
        return outcome;
    }

    public CardCommentPayload setOutcome(String outcome) {
        this.outcome = outcome;
        return this;
    }

    public UUID getParentId() {
        return parentId;
    }

    public CardCommentPayload setParentId(UUID parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getCommentType() {
        return commentType;
    }

    /**
     * Writes commentType even though the method and parameter say cardCommentType; getCommentType
     * reads the same field.
     */
    public CardCommentPayload setCardCommentType(String cardCommentType) {
        this.commentType = cardCommentType;
        return this;
    }

    public UUID getCardId() {
        return cardId;
    }

    public CardCommentPayload setCardId(UUID cardId) {
        this.cardId = cardId;
        return this;
    }

    /**
     * Two payloads are equal when their exact classes match and their ids match, so comments with
     * the same id but different text compare equal, and two payloads with null ids compare equal
     * too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CardCommentPayload that = (CardCommentPayload) o;

        // If id is set, it is compared with the other's id; if it is null, the result is true only
        // when the other's id is null as well.
        return !(getId() != null ? !getId().equals(that.getId()) : that.getId() != null);

    }

    /**
     * Hashes only id, giving 0 when it is null, to stay consistent with equals; changing id after
     * putting the payload in a hash set or map leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }
}
