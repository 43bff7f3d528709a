/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$Server")
@Table(name = "SYS_SERVER")
@NamePattern("%s|name")
public class Server extends BaseUuidEntity implements Creatable, Updatable, com.telsaria.cuba.core.sys.CubaEnhanced {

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

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "RUNNING")
    protected Boolean running;

    @Lob
    @Column(name = "DATA")
    protected String data;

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

    public Boolean getRunning() {
        return _persistence_get_running();
    }

    public void setRunning(Boolean running) {
        Boolean __prev = this.running;
        _persistence_set_running(running);
        if (!InstanceUtils.propertyValueEquals(__prev, running)) {
            propertyChanged("running", __prev, running);
        }
    }

    public String getData() {
        return _persistence_get_data();
    }

    public void setData(String data) {
        String __prev = this.data;
        _persistence_set_data(data);
        if (!InstanceUtils.propertyValueEquals(__prev, data)) {
            propertyChanged("data", __prev, data);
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

    protected Boolean _persistence_get_running() {
        _persistence_checkFetched("running");
        return this.running;
    }

    protected void _persistence_set_running(Boolean running) {
        _persistence_checkFetchedForSet("running");
        _persistence_propertyChange("running", this.running, running);
        this.running = running;
    }

    protected String _persistence_get_data() {
        _persistence_checkFetched("data");
        return this.data;
    }

    protected void _persistence_set_data(String data) {
        _persistence_checkFetchedForSet("data");
        _persistence_propertyChange("data", this.data, data);
        this.data = data;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "updateTs": return updateTs;
            case "updatedBy": return updatedBy;
            case "name": return name;
            case "running": return running;
            case "data": return data;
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
            case "running": running = (Boolean) value; return;
            case "data": data = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
