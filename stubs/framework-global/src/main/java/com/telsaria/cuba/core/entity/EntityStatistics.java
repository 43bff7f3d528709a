/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$EntityStatistics")
@Table(name = "SYS_ENTITY_STATISTICS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class EntityStatistics extends BaseUuidEntity implements Creatable, Updatable, com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY", length = 50)
    protected String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    @Column(name = "UPDATED_BY", length = 50)
    protected String updatedBy;

    @Column(name = "NAME", length = 50)
    protected String name;

    @Column(name = "INSTANCE_COUNT")
    protected Long instanceCount;

    @Column(name = "FETCH_UI")
    protected Integer fetchUI;

    @Column(name = "MAX_FETCH_UI")
    protected Integer maxFetchUI;

    @Column(name = "LAZY_COLLECTION_THRESHOLD")
    protected Integer lazyCollectionThreshold;

    @Column(name = "LOOKUP_SCREEN_THRESHOLD")
    protected Integer lookupScreenThreshold;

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

    public Date getUpdateTs() {
        return _persistence_get_updateTs();
    }

    public void setUpdateTs(Date updateTs) {
        Date __prev = this.updateTs;
        _persistence_set_updateTs(updateTs);
        if (!InstanceUtils.propertyValueEquals(__prev, updateTs)) {
            propertyChanged("updateTs", __prev, updateTs);
        }
    }

    public String getUpdatedBy() {
        return _persistence_get_updatedBy();
    }

    public void setUpdatedBy(String updatedBy) {
        String __prev = this.updatedBy;
        _persistence_set_updatedBy(updatedBy);
        if (!InstanceUtils.propertyValueEquals(__prev, updatedBy)) {
            propertyChanged("updatedBy", __prev, updatedBy);
        }
    }

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        String __prev = this.name;
        _persistence_set_name(name);
        if (!InstanceUtils.propertyValueEquals(__prev, name)) {
            propertyChanged("name", __prev, name);
        }
    }

    public Long getInstanceCount() {
        return _persistence_get_instanceCount();
    }

    public void setInstanceCount(Long instanceCount) {
        Long __prev = this.instanceCount;
        _persistence_set_instanceCount(instanceCount);
        if (!InstanceUtils.propertyValueEquals(__prev, instanceCount)) {
            propertyChanged("instanceCount", __prev, instanceCount);
        }
    }

    public Integer getFetchUI() {
        return _persistence_get_fetchUI();
    }

    public void setFetchUI(Integer fetchUI) {
        Integer __prev = this.fetchUI;
        _persistence_set_fetchUI(fetchUI);
        if (!InstanceUtils.propertyValueEquals(__prev, fetchUI)) {
            propertyChanged("fetchUI", __prev, fetchUI);
        }
    }

    public Integer getMaxFetchUI() {
        return _persistence_get_maxFetchUI();
    }

    public void setMaxFetchUI(Integer maxFetchUI) {
        Integer __prev = this.maxFetchUI;
        _persistence_set_maxFetchUI(maxFetchUI);
        if (!InstanceUtils.propertyValueEquals(__prev, maxFetchUI)) {
            propertyChanged("maxFetchUI", __prev, maxFetchUI);
        }
    }

    public Integer getLazyCollectionThreshold() {
        return _persistence_get_lazyCollectionThreshold();
    }

    public void setLazyCollectionThreshold(Integer lazyCollectionThreshold) {
        Integer __prev = this.lazyCollectionThreshold;
        _persistence_set_lazyCollectionThreshold(lazyCollectionThreshold);
        if (!InstanceUtils.propertyValueEquals(__prev, lazyCollectionThreshold)) {
            propertyChanged("lazyCollectionThreshold", __prev, lazyCollectionThreshold);
        }
    }

    public Integer getLookupScreenThreshold() {
        return _persistence_get_lookupScreenThreshold();
    }

    public void setLookupScreenThreshold(Integer lookupScreenThreshold) {
        Integer __prev = this.lookupScreenThreshold;
        _persistence_set_lookupScreenThreshold(lookupScreenThreshold);
        if (!InstanceUtils.propertyValueEquals(__prev, lookupScreenThreshold)) {
            propertyChanged("lookupScreenThreshold", __prev, lookupScreenThreshold);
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

    protected Date _persistence_get_updateTs() {
        _persistence_checkFetched("updateTs");
        return this.updateTs;
    }

    protected void _persistence_set_updateTs(Date updateTs) {
        _persistence_checkFetchedForSet("updateTs");
        _persistence_propertyChange("updateTs", this.updateTs, updateTs);
        this.updateTs = updateTs;
    }

    protected String _persistence_get_updatedBy() {
        _persistence_checkFetched("updatedBy");
        return this.updatedBy;
    }

    protected void _persistence_set_updatedBy(String updatedBy) {
        _persistence_checkFetchedForSet("updatedBy");
        _persistence_propertyChange("updatedBy", this.updatedBy, updatedBy);
        this.updatedBy = updatedBy;
    }

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    protected Long _persistence_get_instanceCount() {
        _persistence_checkFetched("instanceCount");
        return this.instanceCount;
    }

    protected void _persistence_set_instanceCount(Long instanceCount) {
        _persistence_checkFetchedForSet("instanceCount");
        _persistence_propertyChange("instanceCount", this.instanceCount, instanceCount);
        this.instanceCount = instanceCount;
    }

    protected Integer _persistence_get_fetchUI() {
        _persistence_checkFetched("fetchUI");
        return this.fetchUI;
    }

    protected void _persistence_set_fetchUI(Integer fetchUI) {
        _persistence_checkFetchedForSet("fetchUI");
        _persistence_propertyChange("fetchUI", this.fetchUI, fetchUI);
        this.fetchUI = fetchUI;
    }

    protected Integer _persistence_get_maxFetchUI() {
        _persistence_checkFetched("maxFetchUI");
        return this.maxFetchUI;
    }

    protected void _persistence_set_maxFetchUI(Integer maxFetchUI) {
        _persistence_checkFetchedForSet("maxFetchUI");
        _persistence_propertyChange("maxFetchUI", this.maxFetchUI, maxFetchUI);
        this.maxFetchUI = maxFetchUI;
    }

    protected Integer _persistence_get_lazyCollectionThreshold() {
        _persistence_checkFetched("lazyCollectionThreshold");
        return this.lazyCollectionThreshold;
    }

    protected void _persistence_set_lazyCollectionThreshold(Integer lazyCollectionThreshold) {
        _persistence_checkFetchedForSet("lazyCollectionThreshold");
        _persistence_propertyChange("lazyCollectionThreshold", this.lazyCollectionThreshold, lazyCollectionThreshold);
        this.lazyCollectionThreshold = lazyCollectionThreshold;
    }

    protected Integer _persistence_get_lookupScreenThreshold() {
        _persistence_checkFetched("lookupScreenThreshold");
        return this.lookupScreenThreshold;
    }

    protected void _persistence_set_lookupScreenThreshold(Integer lookupScreenThreshold) {
        _persistence_checkFetchedForSet("lookupScreenThreshold");
        _persistence_propertyChange("lookupScreenThreshold", this.lookupScreenThreshold, lookupScreenThreshold);
        this.lookupScreenThreshold = lookupScreenThreshold;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "updateTs": return updateTs;
            case "updatedBy": return updatedBy;
            case "name": return name;
            case "instanceCount": return instanceCount;
            case "fetchUI": return fetchUI;
            case "maxFetchUI": return maxFetchUI;
            case "lazyCollectionThreshold": return lazyCollectionThreshold;
            case "lookupScreenThreshold": return lookupScreenThreshold;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "updateTs": updateTs = (Date) value; return;
            case "updatedBy": updatedBy = (String) value; return;
            case "name": name = (String) value; return;
            case "instanceCount": instanceCount = (Long) value; return;
            case "fetchUI": fetchUI = (Integer) value; return;
            case "maxFetchUI": maxFetchUI = (Integer) value; return;
            case "lazyCollectionThreshold": lazyCollectionThreshold = (Integer) value; return;
            case "lookupScreenThreshold": lookupScreenThreshold = (Integer) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
