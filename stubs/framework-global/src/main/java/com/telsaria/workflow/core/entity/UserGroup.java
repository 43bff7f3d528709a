/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$UserGroup")
@Table(name = "WF_USER_GROUP")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
public class UserGroup extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "GLOBAL")
    protected Boolean global;

    @ManyToMany
    @JoinTable(name = "WF_USER_GROUP_USER", joinColumns = @JoinColumn(name = "USER_GROUP_ID"), inverseJoinColumns = @JoinColumn(name = "USER_ID"))
    protected List<User> users;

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

    public Boolean getGlobal() {
        return _persistence_get_global();
    }

    public void setGlobal(Boolean global) {
        Boolean __prev = this.global;
        _persistence_set_global(global);
        if (!InstanceUtils.propertyValueEquals(__prev, global)) {
            propertyChanged("global", __prev, global);
        }
    }

    public List<User> getUsers() {
        return _persistence_get_users();
    }

    public void setUsers(List<User> users) {
        List<User> __prev = this.users;
        _persistence_set_users(users);
        if (!InstanceUtils.propertyValueEquals(__prev, users)) {
            propertyChanged("users", __prev, users);
        }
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

    protected Boolean _persistence_get_global() {
        _persistence_checkFetched("global");
        return this.global;
    }

    protected void _persistence_set_global(Boolean global) {
        _persistence_checkFetchedForSet("global");
        _persistence_propertyChange("global", this.global, global);
        this.global = global;
    }

    protected List<User> _persistence_get_users() {
        _persistence_checkFetched("users");
        return this.users;
    }

    protected void _persistence_set_users(List<User> users) {
        _persistence_checkFetchedForSet("users");
        _persistence_propertyChange("users", this.users, users);
        this.users = users;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "global": return global;
            case "users": return users;
            case "substitutedCreator": return substitutedCreator;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "global": global = (Boolean) value; return;
            case "users": users = (List<User>) value; return;
            case "substitutedCreator": substitutedCreator = (User) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The user who made the group (the substituted one when made under a substitution). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    public User getSubstitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        return substitutedCreator;
    }

    /**
     * Unlike the other setters here, this one never calls propertyChanged, so in this stub
     * listeners hear nothing when the creator changes. The enhanced framework entity fires
     * propertyChanged from the setter of every persistent attribute.
     */
    public void setSubstitutedCreator(User substitutedCreator) {
        User __prev = this.substitutedCreator;
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_propertyChange("substitutedCreator", __prev, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
    }
}
