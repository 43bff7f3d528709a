/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** An entity change waiting to be indexed by full-text search. */
@Entity(name = "sys$FtsQueue")
@Table(name = "SYS_FTS_QUEUE")
public class FtsQueue extends BaseUuidEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @Column(name = "ENTITY_ID")
    protected UUID entityId;

    @Column(name = "ENTITY_NAME")
    protected String entityName;

    @Column(name = "CHANGE_TYPE")
    protected String changeType;

    @Column(name = "SOURCE_HOST")
    protected String sourceHost;

    @Column(name = "INDEXING_HOST")
    protected String indexingHost;

    @Column(name = "FAKE")
    protected Boolean fake;

    public Date getCreateTs() {
        return _persistence_get_createTs();
    }

    public void setCreateTs(Date createTs) {
        Date __prev = this.createTs;
        _persistence_set_createTs(createTs);
        if (!InstanceUtils.propertyValueEquals(__prev, createTs)) {
            propertyChanged("createTs", __prev, createTs);
        }
    }

    public String getCreatedBy() {
        return _persistence_get_createdBy();
    }

    public void setCreatedBy(String createdBy) {
        String __prev = this.createdBy;
        _persistence_set_createdBy(createdBy);
        if (!InstanceUtils.propertyValueEquals(__prev, createdBy)) {
            propertyChanged("createdBy", __prev, createdBy);
        }
    }

    public UUID getEntityId() {
        return _persistence_get_entityId();
    }

    public void setEntityId(UUID entityId) {
        UUID __prev = this.entityId;
        _persistence_set_entityId(entityId);
        if (!InstanceUtils.propertyValueEquals(__prev, entityId)) {
            propertyChanged("entityId", __prev, entityId);
        }
    }

    public String getEntityName() {
        return _persistence_get_entityName();
    }

    public void setEntityName(String entityName) {
        String __prev = this.entityName;
        _persistence_set_entityName(entityName);
        if (!InstanceUtils.propertyValueEquals(__prev, entityName)) {
            propertyChanged("entityName", __prev, entityName);
        }
    }

    public String getChangeType() {
        return _persistence_get_changeType();
    }

    public void setChangeType(String changeType) {
        String __prev = this.changeType;
        _persistence_set_changeType(changeType);
        if (!InstanceUtils.propertyValueEquals(__prev, changeType)) {
            propertyChanged("changeType", __prev, changeType);
        }
    }

    public String getSourceHost() {
        return _persistence_get_sourceHost();
    }

    public void setSourceHost(String sourceHost) {
        String __prev = this.sourceHost;
        _persistence_set_sourceHost(sourceHost);
        if (!InstanceUtils.propertyValueEquals(__prev, sourceHost)) {
            propertyChanged("sourceHost", __prev, sourceHost);
        }
    }

    public String getIndexingHost() {
        return _persistence_get_indexingHost();
    }

    public void setIndexingHost(String indexingHost) {
        String __prev = this.indexingHost;
        _persistence_set_indexingHost(indexingHost);
        if (!InstanceUtils.propertyValueEquals(__prev, indexingHost)) {
            propertyChanged("indexingHost", __prev, indexingHost);
        }
    }

    public Boolean getFake() {
        return _persistence_get_fake();
    }

    public void setFake(Boolean fake) {
        Boolean __prev = this.fake;
        _persistence_set_fake(fake);
        if (!InstanceUtils.propertyValueEquals(__prev, fake)) {
            propertyChanged("fake", __prev, fake);
        }
    }

    protected Date _persistence_get_createTs() {
        _persistence_checkFetched("createTs");
        return this.createTs;
    }

    protected void _persistence_set_createTs(Date createTs) {
        _persistence_checkFetchedForSet("createTs");
        _persistence_propertyChange("createTs", this.createTs, createTs);
        this.createTs = createTs;
    }

    protected String _persistence_get_createdBy() {
        _persistence_checkFetched("createdBy");
        return this.createdBy;
    }

    protected void _persistence_set_createdBy(String createdBy) {
        _persistence_checkFetchedForSet("createdBy");
        _persistence_propertyChange("createdBy", this.createdBy, createdBy);
        this.createdBy = createdBy;
    }

    protected UUID _persistence_get_entityId() {
        _persistence_checkFetched("entityId");
        return this.entityId;
    }

    protected void _persistence_set_entityId(UUID entityId) {
        _persistence_checkFetchedForSet("entityId");
        _persistence_propertyChange("entityId", this.entityId, entityId);
        this.entityId = entityId;
    }

    protected String _persistence_get_entityName() {
        _persistence_checkFetched("entityName");
        return this.entityName;
    }

    protected void _persistence_set_entityName(String entityName) {
        _persistence_checkFetchedForSet("entityName");
        _persistence_propertyChange("entityName", this.entityName, entityName);
        this.entityName = entityName;
    }

    protected String _persistence_get_changeType() {
        _persistence_checkFetched("changeType");
        return this.changeType;
    }

    protected void _persistence_set_changeType(String changeType) {
        _persistence_checkFetchedForSet("changeType");
        _persistence_propertyChange("changeType", this.changeType, changeType);
        this.changeType = changeType;
    }

    protected String _persistence_get_sourceHost() {
        _persistence_checkFetched("sourceHost");
        return this.sourceHost;
    }

    protected void _persistence_set_sourceHost(String sourceHost) {
        _persistence_checkFetchedForSet("sourceHost");
        _persistence_propertyChange("sourceHost", this.sourceHost, sourceHost);
        this.sourceHost = sourceHost;
    }

    protected String _persistence_get_indexingHost() {
        _persistence_checkFetched("indexingHost");
        return this.indexingHost;
    }

    protected void _persistence_set_indexingHost(String indexingHost) {
        _persistence_checkFetchedForSet("indexingHost");
        _persistence_propertyChange("indexingHost", this.indexingHost, indexingHost);
        this.indexingHost = indexingHost;
    }

    protected Boolean _persistence_get_fake() {
        _persistence_checkFetched("fake");
        return this.fake;
    }

    protected void _persistence_set_fake(Boolean fake) {
        _persistence_checkFetchedForSet("fake");
        _persistence_propertyChange("fake", this.fake, fake);
        this.fake = fake;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "entityId": return entityId;
            case "entityName": return entityName;
            case "changeType": return changeType;
            case "sourceHost": return sourceHost;
            case "indexingHost": return indexingHost;
            case "fake": return fake;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "entityId": entityId = (UUID) value; return;
            case "entityName": entityName = (String) value; return;
            case "changeType": changeType = (String) value; return;
            case "sourceHost": sourceHost = (String) value; return;
            case "indexingHost": indexingHost = (String) value; return;
            case "fake": fake = (Boolean) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
