/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** An entity whose changes the entity log records (automatically and/or manually). */
@Entity(name = "sec$LoggedEntity")
@Table(name = "SEC_LOGGED_ENTITY")
public class LoggedEntity extends BaseUuidEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @Column(name = "NAME")
    protected String name;

    @Column(name = "AUTO")
    protected Boolean auto;

    @Column(name = "MANUAL")
    protected Boolean manual;

    // a new logged entity is persisted with its new attributes (LoggedEntitiesDeployer.initLogging)
    @OneToMany(mappedBy = "entity", cascade = CascadeType.PERSIST)
    protected Set<LoggedAttribute> attributes;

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

    public Boolean getAuto() {
        return _persistence_get_auto();
    }

    public void setAuto(Boolean auto) {
        Boolean __prev = this.auto;
        _persistence_set_auto(auto);
        if (!InstanceUtils.propertyValueEquals(__prev, auto)) {
            propertyChanged("auto", __prev, auto);
        }
    }

    public Boolean getManual() {
        return _persistence_get_manual();
    }

    public void setManual(Boolean manual) {
        Boolean __prev = this.manual;
        _persistence_set_manual(manual);
        if (!InstanceUtils.propertyValueEquals(__prev, manual)) {
            propertyChanged("manual", __prev, manual);
        }
    }

    public Set<LoggedAttribute> getAttributes() {
        return _persistence_get_attributes();
    }

    public void setAttributes(Set<LoggedAttribute> attributes) {
        Set<LoggedAttribute> __prev = this.attributes;
        _persistence_set_attributes(attributes);
        if (!InstanceUtils.propertyValueEquals(__prev, attributes)) {
            propertyChanged("attributes", __prev, attributes);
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

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    protected Boolean _persistence_get_auto() {
        _persistence_checkFetched("auto");
        return this.auto;
    }

    protected void _persistence_set_auto(Boolean auto) {
        _persistence_checkFetchedForSet("auto");
        _persistence_propertyChange("auto", this.auto, auto);
        this.auto = auto;
    }

    protected Boolean _persistence_get_manual() {
        _persistence_checkFetched("manual");
        return this.manual;
    }

    protected void _persistence_set_manual(Boolean manual) {
        _persistence_checkFetchedForSet("manual");
        _persistence_propertyChange("manual", this.manual, manual);
        this.manual = manual;
    }

    protected Set<LoggedAttribute> _persistence_get_attributes() {
        _persistence_checkFetched("attributes");
        return this.attributes;
    }

    protected void _persistence_set_attributes(Set<LoggedAttribute> attributes) {
        _persistence_checkFetchedForSet("attributes");
        _persistence_propertyChange("attributes", this.attributes, attributes);
        this.attributes = attributes;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "name": return name;
            case "auto": return auto;
            case "manual": return manual;
            case "attributes": return attributes;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "name": name = (String) value; return;
            case "auto": auto = (Boolean) value; return;
            case "manual": manual = (Boolean) value; return;
            case "attributes": attributes = (Set<LoggedAttribute>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
