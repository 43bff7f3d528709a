/*
 * Holds display data for a linked card: a Card reference plus type, description, source, tab and
 * an Integer editable value. It is an in-memory metaclass entity with no table. Each setter reads
 * the value through its getter before and after a plain field write, and calls propertyChanged
 * only when the two differ. There is no fetch check and no EclipseLink change tracking.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.Card;

@SystemLevel
@MetaClass(name = "tm$LinkCard")
public class LinkCard extends AbstractNotPersistentEntity implements CubaEnhanced {

    @MetaProperty
    protected String cardType;

    @MetaProperty
    protected String description;

    @MetaProperty
    protected String source;

    /**
     * editable is an Integer, not a Boolean, so it can hold null or any number; this class gives
     * no meaning to particular values.
     */
    @MetaProperty
    protected Integer editable;

    @MetaProperty
    protected Card relationCard;

    @MetaProperty
    protected String tab;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        // The write is a plain assignment; the getter calls around it exist only to supply the old
        // and new values for the change check.
        String __prev = getCardType();
        this.cardType = cardType;
        String __new = getCardType();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("cardType", __prev, __new);
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String __prev = getDescription();
        this.description = description;
        String __new = getDescription();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("description", __prev, __new);
        }
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        String __prev = getSource();
        this.source = source;
        String __new = getSource();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("source", __prev, __new);
        }
    }

    public Integer getEditable() {
        return editable;
    }

    public void setEditable(Integer editable) {
        Integer __prev = getEditable();
        this.editable = editable;
        Integer __new = getEditable();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("editable", __prev, __new);
        }
    }

    public Card getRelationCard() {
        return relationCard;
    }

    public void setRelationCard(Card relationCard) {
        Card __prev = getRelationCard();
        this.relationCard = relationCard;
        Card __new = getRelationCard();

        // The same comparison as in the other setters decides whether a Card change is reported; a
        // replacement card that the comparison treats as equal raises no event.
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("relationCard", __prev, __new);
        }
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        String __prev = getTab();
        this.tab = tab;
        String __new = getTab();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("tab", __prev, __new);
        }
    }


}
