/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$RememberMeToken")
@Table(name = "SEC_REMEMBER_ME")
public class RememberMeToken extends BaseUuidEntity implements Creatable, com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "TOKEN", length = 32)
    protected String token;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY", length = 50)
    protected String createdBy;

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

    public String getToken() {
        return _persistence_get_token();
    }

    public void setToken(String token) {
        String __prev = this.token;
        _persistence_set_token(token);
        if (!InstanceUtils.propertyValueEquals(__prev, token)) {
            propertyChanged("token", __prev, token);
        }
    }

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

    protected User _persistence_get_user() {
        _persistence_checkFetched("user");
        return this.user;
    }

    protected void _persistence_set_user(User user) {
        _persistence_checkFetchedForSet("user");
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
    }

    protected String _persistence_get_token() {
        _persistence_checkFetched("token");
        return this.token;
    }

    protected void _persistence_set_token(String token) {
        _persistence_checkFetchedForSet("token");
        _persistence_propertyChange("token", this.token, token);
        this.token = token;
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


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "user": return user;
            case "token": return token;
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "user": user = (User) value; return;
            case "token": token = (String) value; return;
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
