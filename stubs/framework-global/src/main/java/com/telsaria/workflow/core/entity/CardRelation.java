/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/**
 * Links a card to a related card; setters write through fetch-checked helpers and call
 * propertyChanged only when the values differ, while _persistence_get and _persistence_set reach
 * both fields by name without those checks.
 */
@Entity(name = "wf$CardRelation")
@Table(name = "WF_CARD_RELATION")
public class CardRelation extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RELATED_CARD_ID")
    protected Card relatedCard;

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

    public Card getRelatedCard() {
        return _persistence_get_relatedCard();
    }

    public void setRelatedCard(Card relatedCard) {
        Card __prev = this.relatedCard;
        _persistence_set_relatedCard(relatedCard);
        if (!InstanceUtils.propertyValueEquals(__prev, relatedCard)) {
            propertyChanged("relatedCard", __prev, relatedCard);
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

    protected Card _persistence_get_relatedCard() {
        _persistence_checkFetched("relatedCard");
        return this.relatedCard;
    }

    protected void _persistence_set_relatedCard(Card relatedCard) {
        _persistence_checkFetchedForSet("relatedCard");
        _persistence_propertyChange("relatedCard", this.relatedCard, relatedCard);
        this.relatedCard = relatedCard;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "card": return card;
            case "relatedCard": return relatedCard;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "card": card = (Card) value; return;
            case "relatedCard": relatedCard = (Card) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
