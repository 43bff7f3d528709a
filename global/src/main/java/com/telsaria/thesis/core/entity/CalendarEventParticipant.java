/*
 * Joins a User to a CalendarEventItem and owns the link behind the item's participants list
 * through CALENDAR_EVENT_ITEM_ID. Both references are lazy and each has its own value holder,
 * handled the same way as card in CalendarEventItem. The protected getter copies the holder's
 * value into the field, and the protected setter refreshes the field from the holder, reports the
 * change, then writes both. Public setters raise propertyChanged only when the value read back
 * differs from the old one. Cloning gives the copy its own holders and clears the inherited
 * tracking state.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * Stored in TS_CALENDAR_EVENT_PARTICIPANT together with the inherited creation columns.
 */
@Entity(name = "ts$CalendarEventParticipant")
@Table(name = "TS_CALENDAR_EVENT_PARTICIPANT")

public class CalendarEventParticipant extends BaseCreatableUuidEntity implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    static final long serialVersionUID = -2209398180393761023L;

    /**
     * This is a lazy reference by USER_ID whose real value lives in _persistence_user_vh.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * This column is the foreign key behind CalendarEventItem.participants, so setting it is what
     * links a participant to an item when saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CALENDAR_EVENT_ITEM_ID")
    protected CalendarEventItem eventItem;

    public User getUser() {
        return _persistence_get_user();
    }

    public void setUser(User user) {
        User old = getUser();
        _persistence_set_user(user);
        User current = getUser();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("user", old, current);
        }
    }

    public CalendarEventItem getEventItem() {
        return _persistence_get_eventItem();
    }

    /**
     * Only this side is changed. The item's in-memory participants list is not updated here, so
     * callers keep both sides in step themselves.
     */
    public void setEventItem(CalendarEventItem eventItem) {
        CalendarEventItem old = getEventItem();
        _persistence_set_eventItem(eventItem);
        CalendarEventItem current = getEventItem();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("eventItem", old, current);
        }
    }

    /**
     * Each non-null holder is cloned so the copy and the original do not share one. Then the
     * tracking fields are cleared again.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (this._persistence_eventItem_vh != null) {
            this._persistence_eventItem_vh = (WeavedAttributeValueHolderInterface) this._persistence_eventItem_vh.clone();
        }
        if (this._persistence_user_vh != null) {
            this._persistence_user_vh = (WeavedAttributeValueHolderInterface) this._persistence_user_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject persistenceobject) {
        return new CalendarEventParticipant();
    }

    /**
     * Returns the raw fields, not the holder values. Either one can be null until read through its
     * protected getter.
     */
    public Object _persistence_get(String s) {
        if (s == "eventItem") {
            return this.eventItem;
        } else if (s == "user") {
            return this.user;
        } else  {
            return super._persistence_get(s);
        }
    }

    /**
     * Writes only the raw field. The matching holder keeps its value and overrides the field on
     * the next protected read.
     */
    public void _persistence_set(String s, Object obj) {
        if (s == "eventItem") {
            this.eventItem = (CalendarEventItem)obj;
        } else if (s == "user") {
            this.user = (User)obj;
        } else {
            super._persistence_set(s, obj);
        }
    }

    /**
     * Creates the holder on first use from the current field and marks it newly created so the
     * first holder read resynchronises it.
     */
    protected void _persistence_initialize_eventItem_vh() {
        if (_persistence_eventItem_vh == null) {
            _persistence_eventItem_vh = new ValueHolder(eventItem);
            _persistence_eventItem_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * If the holder is coordinated or new, the item is read through the getter and pushed back
     * through the setter when it differs by identity from the holder's value.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_eventItem_vh() {
        _persistence_initialize_eventItem_vh();
        if (_persistence_eventItem_vh.isCoordinatedWithProperty() || _persistence_eventItem_vh.isNewlyWeavedValueHolder()) {
            CalendarEventItem newEventItem = _persistence_get_eventItem();
            if (newEventItem != _persistence_eventItem_vh.getValue()) {
                _persistence_set_eventItem(newEventItem);
            }
        }
        return _persistence_eventItem_vh;
    }

    /**
     * If the given holder is already instantiated, its value is copied in through the setter when
     * it differs. Otherwise the field is cleared so the next read goes through the holder.
     */
    protected void _persistence_set_eventItem_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_eventItem_vh = wavhi;
        if (wavhi.isInstantiated()) {
            CalendarEventItem newEventItem = _persistence_get_eventItem();
            if (newEventItem != wavhi.getValue()) {
                _persistence_set_eventItem((CalendarEventItem)wavhi.getValue());
            }
        }else {
            eventItem = null;
        }
    }

    /**
     * The field is refreshed from the holder on every read, so the holder's value always wins.
     */
    protected CalendarEventItem _persistence_get_eventItem() {
        this._persistence_checkFetched("eventItem");
        this._persistence_initialize_eventItem_vh();
        eventItem = (CalendarEventItem)_persistence_eventItem_vh.getValue();
        return this.eventItem;
    }

    /**
     * The field is refreshed from the holder so the change event reports the holder's value as
     * old. Then field and holder both receive the new item.
     */
    protected void _persistence_set_eventItem(CalendarEventItem eventItem) {
        this._persistence_checkFetchedForSet("eventItem");
        this._persistence_initialize_eventItem_vh();
        this.eventItem = (CalendarEventItem)_persistence_eventItem_vh.getValue();
        this._persistence_propertyChange("eventItem", this.eventItem, eventItem);
        this.eventItem = eventItem;
        _persistence_eventItem_vh.setValue(eventItem);
    }

    protected void _persistence_initialize_user_vh() {
        if (_persistence_user_vh == null) {
            _persistence_user_vh = new ValueHolder(user);
            _persistence_user_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Uses the same resynchronisation as the event item holder: when coordinated or new, the user
     * is read through the getter and written back through the setter if it differs.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_user_vh() {
        _persistence_initialize_user_vh();
        if (_persistence_user_vh.isCoordinatedWithProperty() || _persistence_user_vh.isNewlyWeavedValueHolder()) {
            User newUser = _persistence_get_user();
            if (newUser != _persistence_user_vh.getValue()) {
                _persistence_set_user(newUser);
            }
        }
        return _persistence_user_vh;
    }

    /**
     * When the given holder is not instantiated, the user field is set to null rather than kept.
     */
    protected void _persistence_set_user_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_user_vh = wavhi;
        if (wavhi.isInstantiated()) {
            User newUser = _persistence_get_user();
            if (newUser != wavhi.getValue()) {
                _persistence_set_user((User)wavhi.getValue());
            }
        }else {
            user = null;
        }
    }

    protected User _persistence_get_user() {
        this._persistence_checkFetched("user");
        this._persistence_initialize_user_vh();
        user = (User)_persistence_user_vh.getValue();
        return this.user;
    }

    /**
     * The old value is taken from the holder, not the raw field, before the change is reported.
     * Then both are updated.
     */
    protected void _persistence_set_user(User user) {
        this._persistence_checkFetchedForSet("user");
        this._persistence_initialize_user_vh();
        this.user = (User)_persistence_user_vh.getValue();
        this._persistence_propertyChange("user", this.user, user);
        this.user = user;
        _persistence_user_vh.setValue(user);
    }

    /**
     * Neither holder is persisted or serialised to XML. Each is created lazily by its initialise
     * method.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_user_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_eventItem_vh;

}
