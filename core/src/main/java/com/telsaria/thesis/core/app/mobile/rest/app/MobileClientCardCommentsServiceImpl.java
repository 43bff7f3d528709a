/*
 * Service facade for the mobile client's card comments: it loads comment payloads for a card from
 * a given change date and creates a comment under a given parent comment id, passing both calls
 * straight to MobileClientCardCommentsManager.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardCommentsService;
import com.telsaria.thesis.core.app.mobile.rest.app.cardcomment.MobileClientCardCommentsManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientCardCommentsService")
public class MobileClientCardCommentsServiceImpl implements MobileClientCardCommentsService {

    @Inject
    protected MobileClientCardCommentsManager mobileClientCardCommentsManager;

    @Override
    public List<CardCommentPayload> loadCardCommentPayloads(Card card, Date lastChangeDate) {
        // Any filtering by lastChangeDate, including what a null date means, is decided by the
        // manager.
        return mobileClientCardCommentsManager.loadCardCommentPayloads(card, lastChangeDate);
    }

    @Override
    public CardCommentPayload createCardComment(Card card, UUID commentParentId, String comment) {
        return mobileClientCardCommentsManager.createCardComment(card, commentParentId, comment);
    }
}
