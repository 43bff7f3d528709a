/*
 * Stores a card's state on a remote server as a row that links the card to a server id and a state
 * string. Each string is limited to 255 characters. SystemLevel marks it as an internal entity.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.workflow.core.entity.Card;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The state a card has on a remote server it was sent to, by that server's id; removed when the
 * card's process ends.
 */
@Entity(name = "thesis$RemoteCardState")
@Table(name = "THESIS_REMOTE_CARD_STATE")
@NamePattern("%s|state")
@SystemLevel
public class RemoteCardState extends StandardEntity {

    private static final long serialVersionUID = 3391573340715866406L;

    /**
     * Deleting the card cascades to its remote-state rows, so none of them outlives its card.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    /**
     * This is a plain string, not a relation, so nothing in the mapping ties it to a server record
     * or checks that the server exists.
     */
    @Column(name = "SERVER_ID", length = 255)
    protected String serverId;

    /**
     * Free text; this class does not restrict which values are allowed.
     */
    @Column(name = "STATE", length = 255)
    protected String state;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
