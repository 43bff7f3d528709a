/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$UserRole")
@Table(name = "SEC_USER_ROLE")
public class UserRole extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ROLE_ID")
    protected Role role;

    /** Name of a role given by name rather than by entity. */
    @Column(name = "ROLE_NAME")
    protected String roleName;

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

    /**
     * This stub reads roleName straight from the field and offers no setter, and its
     * _persistence_get and _persistence_set switches leave roleName out. The framework's UserRole
     * also lets roleName be set.
     */
    public String getRoleName() {
        return roleName;
    }

    public Role getRole() {
        return _persistence_get_role();
    }

    public void setRole(Role role) {
        Role __prev = this.role;
        _persistence_set_role(role);
        if (!InstanceUtils.propertyValueEquals(__prev, role)) {
            propertyChanged("role", __prev, role);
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

    protected Role _persistence_get_role() {
        _persistence_checkFetched("role");
        return this.role;
    }

    protected void _persistence_set_role(Role role) {
        _persistence_checkFetchedForSet("role");
        _persistence_propertyChange("role", this.role, role);
        this.role = role;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "user": return user;
            case "role": return role;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "user": user = (User) value; return;
            case "role": role = (Role) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
