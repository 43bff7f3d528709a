/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$CardAttachment")
@DiscriminatorValue("C")
@com.telsaria.cuba.core.entity.annotation.Listeners("wf_CardAttachmentListener")
public class CardAttachment extends Attachment implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ASSIGNMENT_ID")
    protected Assignment assignment;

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

    /** The attachment's own mapping of the column (Attachment.versionOf) holds the link, as stored and as loaded. */
    @Override
    public CardAttachment getVersionOf() {
        return (CardAttachment) super.getVersionOf();
    }

    public void setVersionOf(CardAttachment versionOf) {
        super.setVersionOf(versionOf);
    }

    public Assignment getAssignment() {
        return _persistence_get_assignment();
    }

    public void setAssignment(Assignment assignment) {
        Assignment __prev = this.assignment;
        _persistence_set_assignment(assignment);
        if (!InstanceUtils.propertyValueEquals(__prev, assignment)) {
            propertyChanged("assignment", __prev, assignment);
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

    protected Assignment _persistence_get_assignment() {
        _persistence_checkFetched("assignment");
        return this.assignment;
    }

    protected void _persistence_set_assignment(Assignment assignment) {
        _persistence_checkFetchedForSet("assignment");
        _persistence_propertyChange("assignment", this.assignment, assignment);
        this.assignment = assignment;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "card": return card;
            case "assignment": return assignment;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "card": card = (Card) value; return;
            case "assignment": assignment = (Assignment) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
