/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A setting of a user (by name and client type), kept as text. */
@Entity(name = "sec$UserSetting")
@Table(name = "SEC_USER_SETTING")
public class UserSetting extends BaseUuidEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "CLIENT_TYPE")
    protected String clientType;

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

    public User getUser() {
        return _persistence_get_user();
    }

    public void setUser(User user) {
        User __prev = this.user;
        _persistence_set_user(user);
        if (!InstanceUtils.propertyValueEquals(__prev, user)) {
            propertyChanged("user", __prev, user);
        }
    }

    /** The client type the setting is of (kept as its id). */
    public com.telsaria.cuba.core.global.ClientType getClientType() {
        String id = _persistence_get_clientType();
        if (id == null) {
            return null;
        }
        for (com.telsaria.cuba.core.global.ClientType type : com.telsaria.cuba.core.global.ClientType.values()) {
            if (id.equals(type.getId())) {
                return type;
            }
        }
        return null;
    }

    public void setClientType(com.telsaria.cuba.core.global.ClientType clientType) {
        String __prev = this.clientType;
        String id = clientType == null ? null : clientType.getId();
        _persistence_set_clientType(id);
        if (!InstanceUtils.propertyValueEquals(__prev, id)) {
            propertyChanged("clientType", __prev, id);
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

    /**
     * In this stub the lazy user is a plain field that the getter and setter use directly;
     * EclipseLink weaving of a lazy many-to-one instead keeps it in a _persistence_user_vh value
     * holder and loads it on first read.
     */
    protected User _persistence_get_user() {
        _persistence_checkFetched("user");
        return this.user;
    }

    protected void _persistence_set_user(User user) {
        _persistence_checkFetchedForSet("user");
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
    }

    protected String _persistence_get_clientType() {
        _persistence_checkFetched("clientType");
        return this.clientType;
    }

    protected void _persistence_set_clientType(String clientType) {
        _persistence_checkFetchedForSet("clientType");
        _persistence_propertyChange("clientType", this.clientType, clientType);
        this.clientType = clientType;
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
            case "user": return user;
            case "clientType": return clientType;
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
            case "user": user = (User) value; return;
            case "clientType": clientType = (String) value; return;
            case "name": name = (String) value; return;
            case "value": this.value = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
