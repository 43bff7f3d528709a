/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/**
 * Comment row tied to a card, holding its sender, substituted sender, text and an optional parent
 * comment; rows share the table by JPA single-table inheritance, and this base class stores TYPE
 * 0. Each public setter stores its value through a _persistence_set_ helper that checks the
 * attribute is fetched, and it calls propertyChanged only when InstanceUtils finds the old and new
 * values unequal. The overridden _persistence_get and _persistence_set read and write these fields
 * by attribute name without the fetch checks, and pass any other name to the superclass.
 */
@Entity(name = "wf$CardComment")
@Table(name = "WF_CARD_COMMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class CardComment extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SENDER_ID")
    protected User sender;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_SENDER_ID")
    protected User substitutedSender;

    @Lob
    @Column(name = "COMMENT")
    protected String comment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    protected CardComment parent;

    public Card getCard() {
        return _persistence_get_card();
    }

    public void setCard(Card card) {
        Card __prev = this.card;
        _persistence_set_card(card);
        if (!InstanceUtils.propertyValueEquals(__prev, card)) {
            propertyChanged("card", __prev, card);
        }
    }

    public User getSender() {
        return _persistence_get_sender();
    }

    public void setSender(User sender) {
        User __prev = this.sender;
        _persistence_set_sender(sender);
        if (!InstanceUtils.propertyValueEquals(__prev, sender)) {
            propertyChanged("sender", __prev, sender);
        }
    }

    public User getSubstitutedSender() {
        return _persistence_get_substitutedSender();
    }

    public void setSubstitutedSender(User substitutedSender) {
        User __prev = this.substitutedSender;
        _persistence_set_substitutedSender(substitutedSender);
        if (!InstanceUtils.propertyValueEquals(__prev, substitutedSender)) {
            propertyChanged("substitutedSender", __prev, substitutedSender);
        }
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    public void setComment(String comment) {
        String __prev = this.comment;
        _persistence_set_comment(comment);
        if (!InstanceUtils.propertyValueEquals(__prev, comment)) {
            propertyChanged("comment", __prev, comment);
        }
    }

    public CardComment getParent() {
        return _persistence_get_parent();
    }

    public void setParent(CardComment parent) {
        CardComment __prev = this.parent;
        _persistence_set_parent(parent);
        if (!InstanceUtils.propertyValueEquals(__prev, parent)) {
            propertyChanged("parent", __prev, parent);
        }
    }

    protected Card _persistence_get_card() {
        _persistence_checkFetched("card");
        return this.card;
    }

    protected void _persistence_set_card(Card card) {
        _persistence_checkFetchedForSet("card");
        _persistence_propertyChange("card", this.card, card);
        this.card = card;
    }

    protected User _persistence_get_sender() {
        _persistence_checkFetched("sender");
        return this.sender;
    }

    protected void _persistence_set_sender(User sender) {
        _persistence_checkFetchedForSet("sender");
        _persistence_propertyChange("sender", this.sender, sender);
        this.sender = sender;
    }

    protected User _persistence_get_substitutedSender() {
        _persistence_checkFetched("substitutedSender");
        return this.substitutedSender;
    }

    protected void _persistence_set_substitutedSender(User substitutedSender) {
        _persistence_checkFetchedForSet("substitutedSender");
        _persistence_propertyChange("substitutedSender", this.substitutedSender, substitutedSender);
        this.substitutedSender = substitutedSender;
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return this.comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    protected CardComment _persistence_get_parent() {
        _persistence_checkFetched("parent");
        return this.parent;
    }

    protected void _persistence_set_parent(CardComment parent) {
        _persistence_checkFetchedForSet("parent");
        _persistence_propertyChange("parent", this.parent, parent);
        this.parent = parent;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "card": return card;
            case "sender": return sender;
            case "substitutedSender": return substitutedSender;
            case "comment": return comment;
            case "parent": return parent;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "card": card = (Card) value; return;
            case "sender": sender = (User) value; return;
            case "substitutedSender": substitutedSender = (User) value; return;
            case "comment": comment = (String) value; return;
            case "parent": parent = (CardComment) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
