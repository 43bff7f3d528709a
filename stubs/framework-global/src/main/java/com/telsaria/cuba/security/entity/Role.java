/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$Role")
@Table(name = "SEC_ROLE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
public class Role extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "LOC_NAME", length = 1000)
    protected String locName;

    @Column(name = "DESCRIPTION", length = 1000)
    protected String description;

    /** The role's type (10 super-user, 30 denying, else standard); TYPE holds the entity's discriminator. */
    @Column(name = "ROLE_TYPE")
    protected Integer type;

    @Column(name = "DEFAULT_ROLE")
    protected Boolean defaultRole;

    @OneToMany(mappedBy = "role")
    @com.telsaria.chile.core.annotations.Composition
    protected Set<Permission> permissions;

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

    public String getLocName() {
        return _persistence_get_locName();
    }

    public void setLocName(String locName) {
        String __prev = this.locName;
        _persistence_set_locName(locName);
        if (!InstanceUtils.propertyValueEquals(__prev, locName)) {
            propertyChanged("locName", __prev, locName);
        }
    }

    public String getDescription() {
        return _persistence_get_description();
    }

    public void setDescription(String description) {
        String __prev = this.description;
        _persistence_set_description(description);
        if (!InstanceUtils.propertyValueEquals(__prev, description)) {
            propertyChanged("description", __prev, description);
        }
    }

    /**
     * This stub returns the raw Integer kept in ROLE_TYPE, unlike the framework's Role, whose
     * getType returns the RoleType enum.
     */
    public Integer getType() {
        return _persistence_get_type();
    }

    public void setType(Integer type) {
        Integer __prev = this.type;
        _persistence_set_type(type);
        if (!InstanceUtils.propertyValueEquals(__prev, type)) {
            propertyChanged("type", __prev, type);
        }
    }

    public Boolean getDefaultRole() {
        return _persistence_get_defaultRole();
    }

    public void setDefaultRole(Boolean defaultRole) {
        Boolean __prev = this.defaultRole;
        _persistence_set_defaultRole(defaultRole);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultRole)) {
            propertyChanged("defaultRole", __prev, defaultRole);
        }
    }

    public Set<Permission> getPermissions() {
        _persistence_checkFetched("permissions");
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        _persistence_checkFetchedForSet("permissions");
        _persistence_propertyChange("permissions", this.permissions, permissions);
        this.permissions = permissions;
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

    protected String _persistence_get_locName() {
        _persistence_checkFetched("locName");
        return this.locName;
    }

    protected void _persistence_set_locName(String locName) {
        _persistence_checkFetchedForSet("locName");
        _persistence_propertyChange("locName", this.locName, locName);
        this.locName = locName;
    }

    protected String _persistence_get_description() {
        _persistence_checkFetched("description");
        return this.description;
    }

    protected void _persistence_set_description(String description) {
        _persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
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

    protected Boolean _persistence_get_defaultRole() {
        _persistence_checkFetched("defaultRole");
        return this.defaultRole;
    }

    protected void _persistence_set_defaultRole(Boolean defaultRole) {
        _persistence_checkFetchedForSet("defaultRole");
        _persistence_propertyChange("defaultRole", this.defaultRole, defaultRole);
        this.defaultRole = defaultRole;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "locName": return locName;
            case "description": return description;
            case "type": return type;
            case "defaultRole": return defaultRole;
            case "permissions": return permissions;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "locName": locName = (String) value; return;
            case "description": description = (String) value; return;
            case "type": type = (Integer) value; return;
            case "defaultRole": defaultRole = (Boolean) value; return;
            case "permissions": permissions = (Set<Permission>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
