/*
 * Jackson mix-in that gives CardCommentPayload snake_case JSON keys such as create_ts, sender_id
 * and card_id. Each override only calls super, so the annotations carry the effect and the
 * serialized values are whatever the payload's own getters return.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;

import java.util.Date;
import java.util.UUID;

public abstract class CardCommentPayloadMixin extends CardCommentPayload {
    /**
     * Each getter needs its own annotation here; a getter left unannotated would keep its default
     * bean property name in the JSON.
     */
    @JsonProperty("id")
    @Override
    public UUID getId() {
        return super.getId();
    }

    @JsonProperty("create_ts")
    @Override
    public Date getCreateTs() {
        return super.getCreateTs();
    }

    @JsonProperty("state")
    @Override
    public String getState() {
        return super.getState();
    }

    @JsonProperty("comment")
    @Override
    public String getComment() {
        return super.getComment();
    }

    @JsonProperty("sender_id")
    @Override
    public UUID getSenderId() {
        return super.getSenderId();
    }

    @JsonProperty("substituted_sender_id")
    @Override
    public UUID getSubstitutedSenderId() {
        return super.getSubstitutedSenderId();
    }

    @JsonProperty("outcome")
    @Override
    public String getOutcome() {
        return super.getOutcome();
    }

    @JsonProperty("parent_id")
    @Override
    public UUID getParentId() {
        return super.getParentId();
    }

    @JsonProperty("comment_type")
    @Override
    public String getCommentType() {
        return super.getCommentType();
    }

    /**
     * Matched to the payload by method signature, so renaming getCardId in CardCommentPayload
     * would drop this card_id mapping.
     */
    @JsonProperty("card_id")
    @Override
    public UUID getCardId() {
        return super.getCardId();
    }

}
