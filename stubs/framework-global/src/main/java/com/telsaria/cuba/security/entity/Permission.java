/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A permission of a role: type, target and value. */
@Entity(name = "sec$Permission")
@Table(name = "SEC_PERMISSION")
public class Permission extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "PERMISSION_TYPE")
    protected Integer type;

    @Column(name = "TARGET")
    protected String target;

    @Column(name = "VALUE")
    protected Integer value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ROLE_ID")
    protected Role role;

    public PermissionType getType() {
        Integer id = _persistence_get_type();
        for (PermissionType permissionType : PermissionType.values()) {
            if (permissionType.getId().equals(id)) {
                return permissionType;
            }
        }
        return null;
    }

    public void setType(PermissionType type) {
        Integer __prev = this.type;
        Integer id = type == null ? null : type.getId();
        _persistence_set_type(id);
        if (!InstanceUtils.propertyValueEquals(__prev, id)) {
            propertyChanged("type", __prev, id);
        }
    }

    public String getTarget() {
        return _persistence_get_target();
    }

    public void setTarget(String target) {
        String __prev = this.target;
        _persistence_set_target(target);
        if (!InstanceUtils.propertyValueEquals(__prev, target)) {
            propertyChanged("target", __prev, target);
        }
    }

    public Integer getValue() {
        return _persistence_get_value();
    }

    public void setValue(Integer value) {
        Integer __prev = this.value;
        _persistence_set_value(value);
        if (!InstanceUtils.propertyValueEquals(__prev, value)) {
            propertyChanged("value", __prev, value);
        }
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

    protected Integer _persistence_get_type() {
        _persistence_checkFetched("type");
        return this.type;
    }

    protected void _persistence_set_type(Integer type) {
        _persistence_checkFetchedForSet("type");
        _persistence_propertyChange("type", this.type, type);
        this.type = type;
    }

    protected String _persistence_get_target() {
        _persistence_checkFetched("target");
        return this.target;
    }

    protected void _persistence_set_target(String target) {
        _persistence_checkFetchedForSet("target");
        _persistence_propertyChange("target", this.target, target);
        this.target = target;
    }

    protected Integer _persistence_get_value() {
        _persistence_checkFetched("value");
        return this.value;
    }

    protected void _persistence_set_value(Integer value) {
        _persistence_checkFetchedForSet("value");
        _persistence_propertyChange("value", this.value, value);
        this.value = value;
    }

    /**
     * In this stub the lazy role is a plain field that the getter and setter use directly;
     * EclipseLink weaving of a lazy many-to-one instead keeps it in a _persistence_role_vh value
     * holder and loads it on first read.
     */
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
            case "type": return type;
            case "target": return target;
            case "value": return value;
            case "role": return role;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "type": type = (Integer) value; return;
            case "target": target = (String) value; return;
            case "value": this.value = (Integer) value; return;
            case "role": role = (Role) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
