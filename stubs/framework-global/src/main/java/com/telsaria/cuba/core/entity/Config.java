/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A configuration property kept in the database. */
@Entity(name = "sys$Config")
@Table(name = "SYS_CONFIG")
public class Config extends BaseUuidEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    @Column(name = "UPDATED_BY")
    protected String updatedBy;

    @Column(name = "NAME")
    protected String name;

    @Lob
    @Column(name = "VALUE")
    protected String value;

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

    public String getValue() {
        return _persistence_get_value();
    }

    public void setValue(String value) {
        String __prev = this.value;
        _persistence_set_value(value);
        if (!InstanceUtils.propertyValueEquals(__prev, value)) {
            propertyChanged("value", __prev, value);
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

    protected String _persistence_get_value() {
        _persistence_checkFetched("value");
        return this.value;
    }

    protected void _persistence_set_value(String value) {
        _persistence_checkFetchedForSet("value");
        _persistence_propertyChange("value", this.value, value);
        this.value = value;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "updateTs": return updateTs;
            case "updatedBy": return updatedBy;
            case "name": return name;
            case "value": return value;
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
            case "value": this.value = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
