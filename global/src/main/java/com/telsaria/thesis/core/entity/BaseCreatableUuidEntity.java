/*
 * Maps the creation timestamp and creator columns for entities keyed by UUID, on top of
 * BaseUuidEntity. Each public setter reads the old value through its getter, stores the new one
 * through the matching protected accessor, reads it back, and raises propertyChanged only when
 * InstanceUtils reports the two values differ. The protected accessors run the fetch-group check
 * before touching the field. They also report the change to the persistence listener before
 * assigning. The generic get and set by name skip both steps. Subclasses extend the by-name
 * dispatch and the post-clone reset and hand unknown names to this class.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.Creatable;
import com.telsaria.cuba.core.entity.annotation.UnavailableInSecurityConstraints;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * As a mapped superclass it has no table of its own, so CREATE_TS and CREATED_BY become columns in
 * the table of each entity that extends it.
 */
@MappedSuperclass
@MetaClass(name = "thesis$BaseCreatableUuidEntity")
@UnavailableInSecurityConstraints
public class BaseCreatableUuidEntity extends BaseUuidEntity implements Creatable, PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

	static final long serialVersionUID = -1279740275536923185L;

	@Column(name = "CREATE_TS")
    protected Date createTs;

    /**
     * The column holds at most 50 characters.
     */
    @Column(name = "CREATED_BY", length = 50)
    protected String createdBy;

    public Date getCreateTs() {
        return _persistence_get_createTs();
    }

    /**
     * The value is read back after storing, so the event reports what the field actually holds.
     * Storing an equal value raises no propertyChanged event.
     */
    public void setCreateTs(Date createTs) {
        Date old = getCreateTs();
        _persistence_set_createTs(createTs);
        Date current = getCreateTs();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("createTs", old, current);
        }
    }

    public String getCreatedBy() {
        return _persistence_get_createdBy();
    }

    public void setCreatedBy(String createdBy) {
        String old = getCreatedBy();
        _persistence_set_createdBy(createdBy);
        String current = getCreatedBy();
        if (!InstanceUtils.propertyValueEquals(old, current)) {
            this.propertyChanged("createdBy", old, current);
        }
    }

    /**
     * After the superclass step, the copy's listener, fetch group, session and primary key are
     * cleared so it does not share tracking state with the original. The same instance is
     * returned.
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
     * The argument is ignored, and a new empty instance is returned each time.
     */
    public Object _persistence_new(PersistenceObject persistenceobject) {
        return new BaseCreatableUuidEntity();
    }

    /**
     * Returns the raw field with no fetch check. Any name other than these two is handed to the
     * superclass.
     */
    public Object _persistence_get(String s) {
        if (s == "createdBy") {
            return this.createdBy;
        } else if (s == "createTs") {
            return this.createTs;
        } else  {
            return super._persistence_get(s);
        }
    }

    /**
     * Writes the raw field with no fetch check and no change event. Unknown names go to the
     * superclass.
     */
    public void _persistence_set(String s, Object obj) {
        if (s == "createdBy") {
            this.createdBy = (String)obj;
        } else if (s == "createTs") {
            this.createTs = (Date)obj;
        } else {
            super._persistence_set(s, obj);
        }
    }

    protected String _persistence_get_createdBy() {
        this._persistence_checkFetched("createdBy");
        return this.createdBy;
    }

    /**
     * The change is reported while the field still holds the old value. Assigning first would
     * report the new value as both old and new.
     */
    protected void _persistence_set_createdBy(String s) {
        this._persistence_checkFetchedForSet("createdBy");
        this._persistence_propertyChange("createdBy", this.createdBy, s);
        this.createdBy = s;
    }

    protected Date _persistence_get_createTs() {
        this._persistence_checkFetched("createTs");
        return this.createTs;
    }

    protected void _persistence_set_createTs(Date date) {
        this._persistence_checkFetchedForSet("createTs");
        this._persistence_propertyChange("createTs", this.createTs, date);
        this.createTs = date;
    }

}
