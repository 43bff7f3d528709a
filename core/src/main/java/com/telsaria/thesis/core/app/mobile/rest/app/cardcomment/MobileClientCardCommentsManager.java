/*
 * Contract for the mobile client's card comment operations: loading a card's comments as payloads,
 * optionally only those changed since a date, creating a comment under an optional parent, loading
 * one comment, and listing the comment type ids served.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.cardcomment;

import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface MobileClientCardCommentsManager {
    String NAME = "thesis_MobileClientCardCommentsManager";

    List<CardCommentPayload> loadCardCommentPayloads(Card card, Date lastChangeDate);

    CardCommentPayload createCardComment(Card card, UUID commentParentId, String comment);

    CardCommentPayload loadCardCommentPayload(UUID cardCommentId);

    List<String> getCommentTypesIds();
}
