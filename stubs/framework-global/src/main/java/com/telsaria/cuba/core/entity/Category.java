/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$Category")
@Table(name = "SYS_CATEGORY")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "DISCRIMINATOR", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
public class Category extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "ENTITY_TYPE", length = 100)
    protected String entityType;

    @Column(name = "IS_DEFAULT")
    protected Boolean isDefault;

    @Column(name = "SPECIAL", length = 50)
    protected String special;

    @OneToMany(mappedBy = "category")
    @Composition
    protected List<CategoryAttribute> categoryAttrs;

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

    public String getEntityType() {
        return _persistence_get_entityType();
    }

    public void setEntityType(String entityType) {
        String __prev = this.entityType;
        _persistence_set_entityType(entityType);
        if (!InstanceUtils.propertyValueEquals(__prev, entityType)) {
            propertyChanged("entityType", __prev, entityType);
        }
    }

    public Boolean getIsDefault() {
        return _persistence_get_isDefault();
    }

    public void setIsDefault(Boolean isDefault) {
        Boolean __prev = this.isDefault;
        _persistence_set_isDefault(isDefault);
        if (!InstanceUtils.propertyValueEquals(__prev, isDefault)) {
            propertyChanged("isDefault", __prev, isDefault);
        }
    }

    public String getSpecial() {
        return _persistence_get_special();
    }

    public void setSpecial(String special) {
        String __prev = this.special;
        _persistence_set_special(special);
        if (!InstanceUtils.propertyValueEquals(__prev, special)) {
            propertyChanged("special", __prev, special);
        }
    }

    public List<CategoryAttribute> getCategoryAttrs() {
        return _persistence_get_categoryAttrs();
    }

    public void setCategoryAttrs(List<CategoryAttribute> categoryAttrs) {
        List<CategoryAttribute> __prev = this.categoryAttrs;
        _persistence_set_categoryAttrs(categoryAttrs);
        if (!InstanceUtils.propertyValueEquals(__prev, categoryAttrs)) {
            propertyChanged("categoryAttrs", __prev, categoryAttrs);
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

    protected String _persistence_get_entityType() {
        _persistence_checkFetched("entityType");
        return this.entityType;
    }

    protected void _persistence_set_entityType(String entityType) {
        _persistence_checkFetchedForSet("entityType");
        _persistence_propertyChange("entityType", this.entityType, entityType);
        this.entityType = entityType;
    }

    protected Boolean _persistence_get_isDefault() {
        _persistence_checkFetched("isDefault");
        return this.isDefault;
    }

    protected void _persistence_set_isDefault(Boolean isDefault) {
        _persistence_checkFetchedForSet("isDefault");
        _persistence_propertyChange("isDefault", this.isDefault, isDefault);
        this.isDefault = isDefault;
    }

    protected String _persistence_get_special() {
        _persistence_checkFetched("special");
        return this.special;
    }

    protected void _persistence_set_special(String special) {
        _persistence_checkFetchedForSet("special");
        _persistence_propertyChange("special", this.special, special);
        this.special = special;
    }

    protected List<CategoryAttribute> _persistence_get_categoryAttrs() {
        _persistence_checkFetched("categoryAttrs");
        return this.categoryAttrs;
    }

    protected void _persistence_set_categoryAttrs(List<CategoryAttribute> categoryAttrs) {
        _persistence_checkFetchedForSet("categoryAttrs");
        _persistence_propertyChange("categoryAttrs", this.categoryAttrs, categoryAttrs);
        this.categoryAttrs = categoryAttrs;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "entityType": return entityType;
            case "isDefault": return isDefault;
            case "special": return special;
            case "categoryAttrs": return categoryAttrs;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "entityType": entityType = (String) value; return;
            case "isDefault": isDefault = (Boolean) value; return;
            case "special": special = (String) value; return;
            case "categoryAttrs": categoryAttrs = (List<CategoryAttribute>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
