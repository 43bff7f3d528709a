/*
 * Creates a card comment entity from values taken out of a parameter map by fixed keys, and
 * setters can replace any of them before createCardComment is called. The injected metadata, time
 * source and session source are read in createCardComment and getComment, so the container must
 * have filled them by then. Subclasses call createCardComment first, then overwrite or add fields
 * on the returned entity.
 */
package com.telsaria.thesis.core.global.cardcommentcreator;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardComment;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * CardCommentCreator is a ready callable component to create card comment.
 * Call the method {@link #createCardComment()} to create a card comment.
 */
public class CardCommentCreator implements Serializable {

    /**
     * Obtained as a prototype bean, so each creator gets its own formatter; getComment uses it to
     * build the current user's display name.
     */
    protected CardCommentUserName cardCommentUserName = (CardCommentUserName) AppBeans.getPrototype(CardCommentUserName.NAME);
    public static String CARD_PARAM = "card";
    public static String PARENT_CARD_COMMENT_PARAM = "parentCardComment";
    public static String CARD_COMMENT_TYPE_PARAM = "cardCommentType";
    public static String COMMENT_PARAM = "comment";

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSessionSource userSessionSource;

    protected Card card;
    protected TsCardComment parentCardComment;
    protected CardCommentType cardCommentType;
    protected String comment;

    /**
     * A key absent from the map leaves its field null, and a value of the wrong type fails the
     * cast with a ClassCastException.
     */
    public CardCommentCreator(Map<String, Object> params) {
        card = (Card)params.get(CARD_PARAM);
        parentCardComment = (TsCardComment) params.get(PARENT_CARD_COMMENT_PARAM);
        cardCommentType = (CardCommentType)params.get(CARD_COMMENT_TYPE_PARAM);
        comment = (String)params.get(COMMENT_PARAM);
    }

    public String getComment() {
        String userName = Pattern.quote(cardCommentUserName.getUserName(userSessionSource.getUserSession().getCurrentOrSubstitutedUser()));
        if (StringUtils.isBlank(comment)) {
            return comment;
        } else {
            return comment.replaceAll("@" + userName + ", *", "");
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public CardCommentType getCardCommentType() {
        return cardCommentType;
    }

    public void setCardCommentType(CardCommentType cardCommentType) {
        this.cardCommentType = cardCommentType;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public CardComment getParentCardComment() {
        return parentCardComment;
    }

    public void setParentCardComment(TsCardComment parentCardComment) {
        this.parentCardComment = parentCardComment;
    }

    public TsCardComment createCardComment() {
        CardComment parentCardComment = getParentCardComment();
        Card card = getCard();

        TsCardComment cardComment = metadata.create(TsCardComment.class);
        cardComment.setCommentType(getCardCommentType());
        cardComment.setCreateTs(timeSource.currentTimestamp());
        cardComment.setCard(card);
        // Replies are kept one level deep: if the given parent is itself a reply, the new comment
        // is attached to that parent's own parent instead.
        if (parentCardComment != null && parentCardComment.getParent() != null)
            parentCardComment = parentCardComment.getParent();
        cardComment.setParent(parentCardComment);

        UserSession userSession = userSessionSource.getUserSession();
        // Sender is the logged-in user, while substitutedSender is the user being acted for, which
        // is the same user when no substitution is active.
        cardComment.setSender(userSession.getUser());
        cardComment.setSubstitutedSender(userSession.getCurrentOrSubstitutedUser());

        return cardComment;
    }
}
