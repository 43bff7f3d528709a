/*
 * Persisted link between an internal record, given by an entity name and a UUID, and an external
 * string id, marked @SystemLevel. The public setters read the old value through the getter and
 * write through the protected _persistence_set_ method. They raise propertyChanged only when
 * InstanceUtils.propertyValueEquals finds the value changed. The protected accessors run the
 * fetch-group check before touching the field, and the setter variants also report the change to
 * _persistence_propertyChange. The _persistence_get/_persistence_set pair gives name-based raw
 * access without either check.
 */
package com.telsaria.thesis.core.entity.appintegration;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Table(name = "DF_APP_INTEGRATION_LINK_ENTITY")
@Entity(name = "df$AppIntegrationLinkEntity")
@SystemLevel
public class AppIntegrationLinkEntity extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = -6732129034076123838L;
    /**
     * The mapped column is 100 characters wide, the same width as externalId.
     */
    @Column(name = "ENTITY_NAME", length = 100)
    protected String entityName;
    @Column(name = "ENTITY_ID")
    protected UUID entityId;
    @Column(name = "EXTERNAL_ID", length = 100)
    protected String externalId;

    public String getExternalId() {
        return _persistence_get_externalId();
    }

    public void setExternalId(String externalId) {
        // Reading the old value through the getter runs the fetch check before the comparison.
        // Setting an equal id, such as "A1" over "A1", fires no event.
        String __prev = getExternalId();
        _persistence_set_externalId(externalId);
        String __new = getExternalId();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("externalId", __prev, __new);
        }
    }

    public String getEntityName() {
        return _persistence_get_entityName();
    }

    public void setEntityName(String entityName) {
        String __prev = getEntityName();
        _persistence_set_entityName(entityName);
        String __new = getEntityName();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("entityName", __prev, __new);
        }
    }

    public UUID getEntityId() {
        return _persistence_get_entityId();
    }

    public void setEntityId(UUID entityId) {
        // UUIDs are compared through propertyValueEquals, so a new but equal UUID object counts as
        // no change.
        UUID __prev = getEntityId();
        _persistence_set_entityId(entityId);
        UUID __new = getEntityId();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("entityId", __prev, __new);
        }
    }

    // Persistence weaving support

    @Override
    public Object _persistence_post_clone() {
        // Clears the tracking state a copy would otherwise share with its source: listener, fetch
        // group, session and primary key. This class has no lazy holders, so there is nothing to
        // clone here.
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        // Factory hook that returns a fresh empty instance; the argument is ignored.
        return new AppIntegrationLinkEntity();
    }

    @Override
    public Object _persistence_get(String attribute) {
        // Returns raw field values by attribute name, skipping fetch checks; any other name falls
        // through to the superclass.
        if (attribute == "entityName") {
            return entityName;
        }
        if (attribute == "externalId") {
            return externalId;
        }
        if (attribute == "entityId") {
            return entityId;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        // Assigns fields directly, with no fetch check and no change event. A value of the wrong
        // type, for example a String for entityId, throws ClassCastException.
        if (attribute == "entityName") {
            entityName = (String) value;
            return;
        }
        if (attribute == "externalId") {
            externalId = (String) value;
            return;
        }
        if (attribute == "entityId") {
            entityId = (UUID) value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    protected String _persistence_get_entityName() {
        _persistence_checkFetched("entityName");
        return entityName;
    }

    protected void _persistence_set_entityName(String entityName) {
        _persistence_checkFetchedForSet("entityName");
        // The change is reported before assignment so the event gets the old value from the field.
        _persistence_propertyChange("entityName", this.entityName, entityName);
        this.entityName = entityName;
    }

    protected String _persistence_get_externalId() {
        _persistence_checkFetched("externalId");
        return externalId;
    }

    protected void _persistence_set_externalId(String externalId) {
        _persistence_checkFetchedForSet("externalId");
        _persistence_propertyChange("externalId", this.externalId, externalId);
        this.externalId = externalId;
    }

    protected UUID _persistence_get_entityId() {
        _persistence_checkFetched("entityId");
        return entityId;
    }

    protected void _persistence_set_entityId(UUID entityId) {
        _persistence_checkFetchedForSet("entityId");
        // Same order as the other setters: report old and new, then store.
        _persistence_propertyChange("entityId", this.entityId, entityId);
        this.entityId = entityId;
    }
}
