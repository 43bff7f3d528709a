/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@MetaClass(name = "sec$UserSessionEntity")
public class UserSessionEntity extends AbstractNotPersistentEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Transient
    @MetaProperty
    protected String login;

    @Transient
    @MetaProperty
    protected String userName;

    @Transient
    @MetaProperty
    protected String address;

    @Transient
    @MetaProperty
    protected String clientInfo;

    /**
     * In this stub, since, lastUsedTs and system have no getters or setters, so they can only be
     * read or written as fields. The framework's UserSessionEntity exposes accessors for them.
     */
    @Transient
    @MetaProperty
    protected Date since;

    @Transient
    @MetaProperty
    protected Date lastUsedTs;

    @Transient
    @MetaProperty
    protected Boolean system;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        String __prev = this.login;
        this.login = login;
        if (!InstanceUtils.propertyValueEquals(__prev, login)) {
            propertyChanged("login", __prev, login);
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        String __prev = this.userName;
        this.userName = userName;
        if (!InstanceUtils.propertyValueEquals(__prev, userName)) {
            propertyChanged("userName", __prev, userName);
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        String __prev = this.address;
        this.address = address;
        if (!InstanceUtils.propertyValueEquals(__prev, address)) {
            propertyChanged("address", __prev, address);
        }
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(String clientInfo) {
        String __prev = this.clientInfo;
        this.clientInfo = clientInfo;
        if (!InstanceUtils.propertyValueEquals(__prev, clientInfo)) {
            propertyChanged("clientInfo", __prev, clientInfo);
        }
    }

}
