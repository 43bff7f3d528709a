/*
 * TsUserSubstitution adds three Boolean flags (notify by card info, notify by email, overdue) to a
 * user substitution, each stored in its own column and starting as false. Each public setter reads
 * the old value through its getter, writes through the matching protected persistence setter and
 * reads the value back. It then calls propertyChanged only when InstanceUtils.propertyValueEquals
 * says the two values differ. The protected accessors run a fetch check before touching the field.
 * The generic _persistence_get and _persistence_set look up these three names and pass any other
 * name to the superclass.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.UserSubstitution;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * Rows of this subtype are told apart from other UserSubstitution rows by the discriminator value
 * given here.
 */
@Entity(name = "tm$UserSubstitution")
@Extends(UserSubstitution.class)
@Listeners("thesis_UserSubstitutionEntityListener")
@DiscriminatorValue("10")
public class TsUserSubstitution extends UserSubstitution implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {


    private static final long serialVersionUID = 1673841845769613686L;

    /**
     * Initialised to false, so a new instance reads false rather than null, though the setter
     * still accepts null.
     */
    @Column(name = "NOTIFY_BY_CARD_INFO")
    protected Boolean notifyByCardInfo = false;

    @Column(name = "NOTIFY_BY_EMAIL")
    protected Boolean notifyByEmail = false;

    @Column(name = "OVERDUE")
    protected Boolean overdue = false;

    public Boolean getNotifyByCardInfo() {
        return _persistence_get_notifyByCardInfo();
    }

    /**
     * The old value is read through the getter, so the same fetch check guards both the read and
     * the write.
     */
    public void setNotifyByCardInfo(Boolean notifyByCardInfo) {
        Boolean oldValue = getNotifyByCardInfo();
        _persistence_set_notifyByCardInfo(notifyByCardInfo);
        Boolean newValue = getNotifyByCardInfo();
        // Example: old false and new false fires nothing; old false and new true fires
        // propertyChanged("notifyByCardInfo", false, true).
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("notifyByCardInfo", oldValue, newValue);
        }
    }

    public Boolean getNotifyByEmail() {
        return _persistence_get_notifyByEmail();
    }

    public void setNotifyByEmail(Boolean notifyByEmail) {
        Boolean oldValue = getNotifyByEmail();
        _persistence_set_notifyByEmail(notifyByEmail);
        Boolean newValue = getNotifyByEmail();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("notifyByEmail", oldValue, newValue);
        }
    }

    public Boolean getOverdue() {
        return _persistence_get_overdue();
    }

    public void setOverdue(Boolean overdue) {
        Boolean oldValue = getOverdue();
        _persistence_set_overdue(overdue);
        Boolean newValue = getOverdue();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("overdue", oldValue, newValue);
        }
    }

    protected Boolean _persistence_get_notifyByCardInfo() {
        _persistence_checkFetched("notifyByCardInfo");
        return notifyByCardInfo;
    }

    /**
     * The change is reported while the field still holds the old value; assigning first would
     * report the new value as both old and new.
     */
    protected void _persistence_set_notifyByCardInfo(Boolean notifyByCardInfo) {
        _persistence_checkFetchedForSet("notifyByCardInfo");
        _persistence_propertyChange("notifyByCardInfo", this.notifyByCardInfo, notifyByCardInfo);
        this.notifyByCardInfo = notifyByCardInfo;
    }

    protected Boolean _persistence_get_overdue() {
        _persistence_checkFetched("overdue");
        return overdue;
    }

    protected void _persistence_set_overdue(Boolean overdue) {
        _persistence_checkFetchedForSet("overdue");
        _persistence_propertyChange("overdue", this.overdue, overdue);
        this.overdue = overdue;
    }

    protected Boolean _persistence_get_notifyByEmail() {
        _persistence_checkFetched("notifyByEmail");
        return notifyByEmail;
    }

    protected void _persistence_set_notifyByEmail(Boolean notifyByEmail) {
        _persistence_checkFetchedForSet("notifyByEmail");
        _persistence_propertyChange("notifyByEmail", this.notifyByEmail, notifyByEmail);
        this.notifyByEmail = notifyByEmail;
    }

    /**
     * Super runs first, then the listener, fetch group, session and primary key are cleared, so
     * the clone carries no tracking state from the original.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * The factory argument is ignored; the result is a fresh instance with all three flags false.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new TsUserSubstitution();
    }

    /**
     * Returns the raw field with no fetch check, unlike the public getters. Names are matched by
     * reference identity, and an unmatched name goes to the superclass.
     */
    public Object _persistence_get(String attributeName) {
        if(attributeName == "notifyByCardInfo")
            return notifyByCardInfo;
        if(attributeName == "overdue")
            return overdue;
        if(attributeName == "notifyByEmail")
            return notifyByEmail;
        return super._persistence_get(attributeName);
    }

    /**
     * Assigns the field directly with no change event; a value that is not a Boolean throws
     * ClassCastException at the cast.
     */
    public void _persistence_set(String attributeName, Object attributeValue) {
        if(attributeName == "notifyByCardInfo") {
            notifyByCardInfo = (Boolean)attributeValue;
            return;
        }
        if(attributeName == "overdue") {
            overdue = (Boolean)attributeValue;
            return;
        }
        if(attributeName == "notifyByEmail") {
            notifyByEmail = (Boolean)attributeValue;
            return;
        }
        super._persistence_set(attributeName, attributeValue);
    }
}
