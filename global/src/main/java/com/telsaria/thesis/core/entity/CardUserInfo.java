/*
 * Persists one user's personal mark on one card, here the importance flag, as a row of
 * WF_CARD_USER_INFO linking the card and the user. Both links are lazy many-to-one, and deleting
 * either the card or the user deletes this row.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * What a user marked on a card for himself: for now, that the card is important to him.
 */
@Entity(name = "wf$CardUserInfo")
@Table(name = "WF_CARD_USER_INFO")
@SystemLevel
public class CardUserInfo extends StandardEntity {

    private static final long serialVersionUID = -1290645432780862916L;

    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * Starts as false in a new instance, so a freshly created row is not important until set. The
     * field is a Boolean, so setImportant(null) can still store null.
     */
    @Column(name = "IMPORTANT")
    protected Boolean important = false;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Boolean getImportant() {
        return important;
    }

    public void setImportant(Boolean important) {
        this.important = important;
    }
}
