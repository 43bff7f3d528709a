/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$Group")
@Table(name = "SEC_GROUP")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
public class Group extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    protected Group parent;

    @OneToMany(mappedBy = "group")
    @Composition
    protected Set<Constraint> constraints;

    @OneToMany(mappedBy = "group")
    @Composition
    protected Set<SessionAttribute> sessionAttributes;

    /**
     * No code in this stub ever sets predefined, so every group here reports false from
     * isPredefined(). The framework's class can also set it.
     */
    @Transient
    protected boolean predefined;

    /** A group defined in the application's code rather than by an administrator; it is not edited. */
    public boolean isPredefined() {
        return predefined;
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

    public Group getParent() {
        return _persistence_get_parent();
    }

    public void setParent(Group parent) {
        Group __prev = this.parent;
        _persistence_set_parent(parent);
        if (!InstanceUtils.propertyValueEquals(__prev, parent)) {
            propertyChanged("parent", __prev, parent);
        }
    }

    public Set<Constraint> getConstraints() {
        _persistence_checkFetched("constraints");
        return constraints;
    }

    public void setConstraints(Set<Constraint> constraints) {
        this.constraints = constraints;
    }

    public Set<SessionAttribute> getSessionAttributes() {
        _persistence_checkFetched("sessionAttributes");
        return sessionAttributes;
    }

    public void setSessionAttributes(Set<SessionAttribute> sessionAttributes) {
        this.sessionAttributes = sessionAttributes;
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

    protected Group _persistence_get_parent() {
        _persistence_checkFetched("parent");
        return this.parent;
    }

    protected void _persistence_set_parent(Group parent) {
        _persistence_checkFetchedForSet("parent");
        _persistence_propertyChange("parent", this.parent, parent);
        this.parent = parent;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "parent": return parent;
            case "constraints": return constraints;
            case "sessionAttributes": return sessionAttributes;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "parent": parent = (Group) value; return;
            case "constraints": constraints = (Set<Constraint>) value; return;
            case "sessionAttributes": sessionAttributes = (Set<SessionAttribute>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
