/*
 * Stores one TS_IMPORT_ENTITY_INFO row that ties an import id to an entity name and an entity
 * UUID. Each public setter reads the old value through its getter and writes through a protected
 * _persistence_set_ method, which runs the fetch check and reports the change to EclipseLink
 * change tracking. It then reads the value back and calls propertyChanged only when the two values
 * differ. EclipseLink reads and writes the raw fields by attribute name through _persistence_get
 * and _persistence_set, which skip the checks and notifications.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity(name = "ts$ImportEntityInfo")
@Table(name = "TS_IMPORT_ENTITY_INFO")
@SystemLevel
public class ImportEntityInfo extends BaseCreatableUuidEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {
    /**
     * A fixed value keeps serialized instances readable when the class changes in ways Java
     * serialization allows.
     */
    static final long serialVersionUID = 4333968011095104865L;

    @Column(name = "IMPORT_ID")
    protected java.util.UUID importId;

    /**
     * The length of 100 applies only to the column definition; setEntityName accepts longer
     * strings unchanged.
     */
    @Column(name = "ENTITY_NAME", length = 100)
    protected String entityName;

    @Column(name = "ENTITY_ID")
    protected java.util.UUID entityId;

    public java.util.UUID getImportId() {
        return _persistence_get_importId();
    }

    public void setImportId(java.util.UUID importId) {
        // The old value is read through the getter rather than the field, so it passes the same
        // fetch check that callers go through.
        java.util.UUID __prev = getImportId();
        _persistence_set_importId(importId);
        java.util.UUID __new = getImportId();

        // No listener event is raised when the comparison reports the old and new values as equal,
        // so setting the same value twice notifies only once.
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("importId", __prev, __new);
        }
    }

    public String getEntityName() {
        return _persistence_get_entityName();
    }

    public void setEntityName(String entityName) {
        String __prev = getEntityName();
        _persistence_set_entityName(entityName);
        String __new = getEntityName();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("entityName", __prev, __new);
        }
    }

    public java.util.UUID getEntityId() {
        return _persistence_get_entityId();
    }

    public void setEntityId(java.util.UUID entityId) {
        java.util.UUID __prev = getEntityId();
        _persistence_set_entityId(entityId);
        java.util.UUID __new = getEntityId();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("entityId", __prev, __new);
        }
    }

    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The copy drops the original's listener, fetch group, session and primary key, so it
        // carries none of the original's persistence state.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new ImportEntityInfo();
    }

    public Object _persistence_get(String attributeName) {
        // Attribute names are matched with ==, so a match needs the identical String instance,
        // such as an interned literal; any other name is passed to the superclass.
        if (attributeName == "importId")
            return this.importId;
        if (attributeName == "entityName")
            return this.entityName;
        if (attributeName == "entityId")
            return this.entityId;
        return super._persistence_get(attributeName);

    }

    /**
     * Writes the field directly with a cast and runs no fetch check or change event; a value of
     * the wrong type throws ClassCastException.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "importId") {
            this.importId = (java.util.UUID) value;
            return;
        }
        if (attributeName == "entityName") {
            this.entityName = (String) value;
            return;
        }
        if (attributeName == "entityId") {
            this.entityId = (java.util.UUID) value;
            return;
        }
        super._persistence_set(attributeName, value);

    }

    protected java.util.UUID _persistence_get_importId() {
        // The fetch-group check for importId runs before the raw field is returned.
        _persistence_checkFetched("importId");
        return this.importId;
    }

    protected void _persistence_set_importId(java.util.UUID value) {
        _persistence_checkFetchedForSet("importId");
        // The change event must receive the field's value before the assignment; swapping these
        // two lines would report the new value as both old and new.
        _persistence_propertyChange("importId", this.importId, value);
        this.importId = value;
    }

    protected String _persistence_get_entityName() {
        _persistence_checkFetched("entityName");
        return this.entityName;
    }

    protected void _persistence_set_entityName(String value) {
        _persistence_checkFetchedForSet("entityName");
        _persistence_propertyChange("entityName", this.entityName, value);
        this.entityName = value;
    }

    protected java.util.UUID _persistence_get_entityId() {
        _persistence_checkFetched("entityId");
        return this.entityId;
    }

    protected void _persistence_set_entityId(java.util.UUID value) {
        _persistence_checkFetchedForSet("entityId");
        _persistence_propertyChange("entityId", this.entityId, value);
        this.entityId = value;
    }


}
