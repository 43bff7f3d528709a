/*
 * Maps a calendar event with start and end times, a lazily loaded Card, a parent reference kept as
 * a name and id string pair, an unsaved description and a list of participants. Scalar properties
 * follow the inherited pattern, in which the public setter fires propertyChanged only on a real
 * change and the protected accessor checks the fetch group and reports to the persistence
 * listener. The card reference goes through a value holder. Each protected card read copies the
 * holder's value into the field, and each write updates both, so the holder decides what the card
 * is. Participants are loaded as a plain list owned by the eventItem side of
 * CalendarEventParticipant.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Stored in TS_CALENDAR_EVENT_ITEM, which also receives CREATE_TS and CREATED_BY from the mapped
 * superclass.
 */
@Entity(name = "ts$CalendarEventItem")
@Table(name = "TS_CALENDAR_EVENT_ITEM")

public class CalendarEventItem extends BaseCreatableUuidEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 8706141536049933645L;

    @Column(name = "START_TIME")
    protected Date startTime;

    @Column(name = "END_TIME")
    protected Date endTime;

    /**
     * This is a lazy reference by CARD_ID. Its real value lives in _persistence_card_vh, so the
     * raw field can be null or stale until a read through _persistence_get_card copies the
     * holder's value in.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    /**
     * The parent's name and id are plain strings with no mapped relation, so no join or foreign
     * key check applies to them.
     */
    @Column(name = "PARENT_ENTITY_NAME")
    protected String parentEntityName;

    @Column(name = "PARENT_ENTITY_ID")
    protected String parentEntityId;

    /**
     * Because it is transient the value is never stored and lives only on this instance in memory.
     * The meta property annotation still exposes it through the metadata model.
     */
    @MetaProperty
    @Transient
    protected String description;

    /**
     * The foreign key column belongs to CalendarEventParticipant.eventItem. Changing only this
     * list writes no link, so each participant's eventItem must be set as well.
     */
    @Composition
    @OneToMany(mappedBy = "eventItem")
    protected List<CalendarEventParticipant> participants;

    public Date getStartTime() {
        return _persistence_get_startTime();
    }

    public void setStartTime(Date startTime) {
        Date old = getStartTime();
        _persistence_set_startTime(startTime);
        Date current = getStartTime();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("startTime", old, current);
        }
    }

    public Date getEndTime() {
        return _persistence_get_endTime();
    }

    public void setEndTime(Date endTime) {
        Date old = getEndTime();
        _persistence_set_endTime(endTime);
        Date current = getEndTime();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("endTime", old, current);
        }
    }

    public Card getCard() {
        return _persistence_get_card();
    }

    /**
     * Both the old and the current value are read through the value holder, so the comparison
     * reflects the holder rather than the raw field.
     */
    public void setCard(Card card) {
        Card old = getCard();
        _persistence_set_card(card);
        Card current = getCard();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("card", old, current);
        }
    }

    public String getParentEntityName() {
        return _persistence_get_parentEntityName();
    }

    public void setParentEntityName(String parentEntityName) {
        String old = getParentEntityName();
        _persistence_set_parentEntityName(parentEntityName);
        String current = getParentEntityName();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("parentEntityName", old, current);
        }
    }

    public String getParentEntityId() {
        return _persistence_get_parentEntityId();
    }

    public void setParentEntityId(String parentEntityId) {
        String old = getParentEntityId();
        _persistence_set_parentEntityId(parentEntityId);
        String current = getParentEntityId();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("parentEntityId", old, current);
        }
    }

    public List<CalendarEventParticipant> getParticipants() {
        return _persistence_get_participants();
    }

    /**
     * The list reference is replaced as a whole. Whether an event fires depends on InstanceUtils
     * comparing the old and new lists.
     */
    public void setParticipants(List<CalendarEventParticipant> participants) {
        List old = getParticipants();
        _persistence_set_participants(participants);
        List current = getParticipants();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("participants", old, current);
        }
    }

    /**
     * Reads the field directly with no fetch check, since this transient value is never part of a
     * fetch group.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String old = getDescription();
        this.description = description;
        String current = getDescription();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("description", old, current);
        }
    }

    /**
     * The card holder is cloned so the copy and the original each own a holder. Without this,
     * setting the card on one would change the value the other reads.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (this._persistence_card_vh != null) {
            this._persistence_card_vh = (WeavedAttributeValueHolderInterface) this._persistence_card_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject persistenceobject) {
        return new CalendarEventItem();
    }

    /**
     * For card this returns the raw field, not the holder's value, so the result can be null until
     * the holder has been read through the getter.
     */
    public Object _persistence_get(String s) {
        if (s == "parentEntityName") {
            return this.parentEntityName;
        } else if (s == "startTime") {
            return this.startTime;
        } else if (s == "endTime") {
            return this.endTime;
        } else if (s == "parentEntityId") {
            return this.parentEntityId;
        } else if (s == "card") {
            return this.card;
        } else if (s == "participants") {
            return this.participants;
        } else  {
            return super._persistence_get(s);
        }
    }

    /**
     * Setting card here writes only the field. The holder keeps its own value, and the next
     * protected read replaces the field with it.
     */
    public void _persistence_set(String s, Object obj) {
        if (s == "parentEntityName") {
            this.parentEntityName = (String)obj;
        } else if (s == "startTime") {
            this.startTime = (Date)obj;
        } else if (s == "endTime") {
            this.endTime = (Date)obj;
        } else if (s == "parentEntityId") {
            this.parentEntityId = (String)obj;
        } else if (s == "card") {
            this.card = (Card)obj;
        } else if (s == "participants") {
            this.participants = (List)obj;
        } else {
            super._persistence_set(s, obj);
        }
    }

    protected String _persistence_get_parentEntityName() {
        this._persistence_checkFetched("parentEntityName");
        return this.parentEntityName;
    }

    protected void _persistence_set_parentEntityName(String s) {
        this._persistence_checkFetchedForSet("parentEntityName");
        this._persistence_propertyChange("parentEntityName", this.parentEntityName, s);
        this.parentEntityName = s;
    }

    protected Date _persistence_get_startTime() {
        this._persistence_checkFetched("startTime");
        return this.startTime;
    }

    protected void _persistence_set_startTime(Date date) {
        this._persistence_checkFetchedForSet("startTime");
        this._persistence_propertyChange("startTime", this.startTime, date);
        this.startTime = date;
    }

    protected Date _persistence_get_endTime() {
        this._persistence_checkFetched("endTime");
        return this.endTime;
    }

    protected void _persistence_set_endTime(Date date) {
        this._persistence_checkFetchedForSet("endTime");
        this._persistence_propertyChange("endTime", this.endTime, date);
        this.endTime = date;
    }

    protected String _persistence_get_parentEntityId() {
        this._persistence_checkFetched("parentEntityId");
        return this.parentEntityId;
    }

    protected void _persistence_set_parentEntityId(String s) {
        this._persistence_checkFetchedForSet("parentEntityId");
        this._persistence_propertyChange("parentEntityId", this.parentEntityId, s);
        this.parentEntityId = s;
    }

    /**
     * Creates the holder on first use, wrapping the current field value. It is flagged as newly
     * created so that _persistence_get_card_vh resynchronises it.
     */
    protected void _persistence_initialize_card_vh() {
        if (_persistence_card_vh == null) {
            _persistence_card_vh = new ValueHolder(card);
            _persistence_card_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * If the holder is coordinated with the property or newly created, the card is read through
     * the getter. When that differs by identity from the holder's value, it is pushed back through
     * the setter before the holder is returned.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_card_vh() {
        _persistence_initialize_card_vh();
        if (_persistence_card_vh.isCoordinatedWithProperty() || _persistence_card_vh.isNewlyWeavedValueHolder()) {
            Card newCard = _persistence_get_card();
            if (newCard != _persistence_card_vh.getValue()) {
                _persistence_set_card(newCard);
            }
        }
        return _persistence_card_vh;
    }

    /**
     * Installs a holder supplied from outside. If the holder is already instantiated and its value
     * differs from the current card, the value is copied in through the setter, which fires a
     * change. Otherwise the field is cleared so no stale card remains before the holder loads.
     */
    protected void _persistence_set_card_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_card_vh = wavhi;
        if (wavhi.isInstantiated()) {
            Card newCard = _persistence_get_card();
            if (newCard != wavhi.getValue()) {
                _persistence_set_card((Card)wavhi.getValue());
            }
        }else {
            card = null;
        }
    }

    /**
     * Each read overwrites the field with the holder's value, so a value written into the field
     * alone never survives a read.
     */
    protected Card _persistence_get_card() {
        this._persistence_checkFetched("card");
        this._persistence_initialize_card_vh();
        card = (Card)_persistence_card_vh.getValue();
        return this.card;
    }

    /**
     * The field is first refreshed from the holder so the change event reports the holder's value
     * as the old one. The new card is then written to both field and holder to keep them equal.
     */
    protected void _persistence_set_card(Card card) {
        this._persistence_checkFetchedForSet("card");
        this._persistence_initialize_card_vh();
        this.card = (Card)_persistence_card_vh.getValue();
        this._persistence_propertyChange("card", this.card, card);
        this.card = card;
        _persistence_card_vh.setValue(card);
    }

    /**
     * Participants have no value holder, only the fetch-group check.
     */
    protected List _persistence_get_participants() {
        this._persistence_checkFetched("participants");
        return this.participants;
    }

    protected void _persistence_set_participants(List list) {
        this._persistence_checkFetchedForSet("participants");
        this._persistence_propertyChange("participants", this.participants, list);
        this.participants = list;
    }

    /**
     * The holder is transient and excluded from XML binding, so it is neither stored as a column
     * nor serialised to XML.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_card_vh;

}
