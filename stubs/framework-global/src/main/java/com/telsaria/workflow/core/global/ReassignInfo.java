/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.global;

import com.telsaria.workflow.core.entity.Card;

import java.io.Serializable;
import java.util.List;

/** What a reassignment form offers: the card, the role to reassign, the roles allowed, the comment. */
public class ReassignInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Card card;
    protected String role;
    protected List<String> visibleRoles;
    protected boolean commentVisible;
    protected boolean commentRequired;
    protected String state;

    public ReassignInfo(Card card, String role, List<String> visibleRoles, boolean commentVisible, boolean commentRequired) {
        this.card = card;
        this.role = role;
        this.visibleRoles = visibleRoles;
        this.commentVisible = commentVisible;
        this.commentRequired = commentRequired;
    }

    public ReassignInfo(Card card, String role, List<String> visibleRoles) {
        this(card, role, visibleRoles, false, false);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    /** The card's process state the reassignment is made in. */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRole() {
        return role;
    }

    public List<String> getVisibleRoles() {
        return visibleRoles;
    }

    public boolean isCommentVisible() {
        return commentVisible;
    }

    public boolean isCommentRequired() {
        return commentRequired;
    }
}
