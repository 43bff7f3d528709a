/*
 * Converts persisted card comments into CardCommentPayload objects for the mobile REST layer.
 * convertToCardCommentPayload walks the input collection and hands each comment to
 * createCardPayload. That method copies the scalar fields and replaces every referenced entity
 * (card, sender, substituted sender, comment type, parent) with its id.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.cardcomment;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.thesis.core.entity.TsCardComment;

import java.util.Collection;
import java.util.List;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.CollectionUtils;

@ManagedBean(CardCommentPayloadManager.NAME)
public class CardCommentPayloadManager {

    public static final String NAME = "thesis_cardCommentPayloadManager";

    /**
     * A null or empty collection yields an empty, mutable list; otherwise the result holds one
     * payload per comment, in the collection's iteration order.
     */
    public List<CardCommentPayload> convertToCardCommentPayload(Collection<TsCardComment> cardComments) {
        List<CardCommentPayload> cardCommentPayloads = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(cardComments)) {
            for (TsCardComment cardComment : cardComments) {
                cardCommentPayloads.add(createCardPayload(cardComment));
            }
        }
        return cardCommentPayloads;
    }

    protected CardCommentPayload createCardPayload(TsCardComment cardComment) {
        CardCommentPayload cardCommentPayload = new CardCommentPayload()
                .setId(cardComment.getId())
                .setCreateTs(cardComment.getCreateTs());
        cardCommentPayload.setCardId(cardComment.getCard().getId());
        cardCommentPayload.setSenderId(cardComment.getSender().getId());
        cardCommentPayload.setSubstitutedSender(cardComment.getSubstitutedSender().getId());
        cardCommentPayload.setComment(cardComment.getComment());
        cardCommentPayload.setCardCommentType(cardComment.getCommentType().getId());
        // A comment without a parent keeps a null parent id instead of being dereferenced.
        cardCommentPayload.setParentId(cardComment.getParent() != null ? cardComment.getParent().getId() : null);
        cardCommentPayload.setOutcome(cardComment.getOutcome());
        cardCommentPayload.setState(cardComment.getState());
        return cardCommentPayload;
    }
}
