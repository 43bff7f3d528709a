/*
 * Declares loading a card's comment payloads with a since date, and creating a comment from text
 * and a role id, returning the new comment's payload.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface MobileClientCardCommentsService {

    String NAME = "thesis_mobileClientCardCommentsService";

    List<CardCommentPayload> loadCardCommentPayloads(Card card, Date since);

    CardCommentPayload createCardComment(Card card, UUID roleId, String text);
}
