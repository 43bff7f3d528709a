/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$CategoryAttribute")
@Table(name = "SYS_CATEGORY_ATTR")
@NamePattern("%s|name")
public class CategoryAttribute extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "CODE", length = 100)
    protected String code;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CATEGORY_ID")
    protected Category category;

    @Column(name = "CATEGORY_ENTITY_TYPE", length = 4000)
    protected String categoryEntityType;

    @Column(name = "DATA_TYPE", length = 200)
    protected String dataType;

    @Column(name = "IS_ENTITY")
    protected Boolean isEntity;

    @Column(name = "ENTITY_CLASS", length = 500)
    protected String entityClass;

    @Column(name = "ORDER_NO")
    protected Integer orderNo;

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

    public String getCode() {
        return _persistence_get_code();
    }

    public void setCode(String code) {
        String __prev = this.code;
        _persistence_set_code(code);
        if (!InstanceUtils.propertyValueEquals(__prev, code)) {
            propertyChanged("code", __prev, code);
        }
    }

    public Category getCategory() {
        return _persistence_get_category();
    }

    public void setCategory(Category category) {
        Category __prev = this.category;
        _persistence_set_category(category);
        if (!InstanceUtils.propertyValueEquals(__prev, category)) {
            propertyChanged("category", __prev, category);
        }
    }

    public String getCategoryEntityType() {
        return _persistence_get_categoryEntityType();
    }

    public void setCategoryEntityType(String categoryEntityType) {
        String __prev = this.categoryEntityType;
        _persistence_set_categoryEntityType(categoryEntityType);
        if (!InstanceUtils.propertyValueEquals(__prev, categoryEntityType)) {
            propertyChanged("categoryEntityType", __prev, categoryEntityType);
        }
    }

    public String getDataType() {
        return _persistence_get_dataType();
    }

    public void setDataType(String dataType) {
        String __prev = this.dataType;
        _persistence_set_dataType(dataType);
        if (!InstanceUtils.propertyValueEquals(__prev, dataType)) {
            propertyChanged("dataType", __prev, dataType);
        }
    }

    public Boolean getIsEntity() {
        return _persistence_get_isEntity();
    }

    public void setIsEntity(Boolean isEntity) {
        Boolean __prev = this.isEntity;
        _persistence_set_isEntity(isEntity);
        if (!InstanceUtils.propertyValueEquals(__prev, isEntity)) {
            propertyChanged("isEntity", __prev, isEntity);
        }
    }

    public String getEntityClass() {
        return _persistence_get_entityClass();
    }

    public void setEntityClass(String entityClass) {
        String __prev = this.entityClass;
        _persistence_set_entityClass(entityClass);
        if (!InstanceUtils.propertyValueEquals(__prev, entityClass)) {
            propertyChanged("entityClass", __prev, entityClass);
        }
    }

    public Integer getOrderNo() {
        return _persistence_get_orderNo();
    }

    public void setOrderNo(Integer orderNo) {
        Integer __prev = this.orderNo;
        _persistence_set_orderNo(orderNo);
        if (!InstanceUtils.propertyValueEquals(__prev, orderNo)) {
            propertyChanged("orderNo", __prev, orderNo);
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

    protected String _persistence_get_code() {
        _persistence_checkFetched("code");
        return this.code;
    }

    protected void _persistence_set_code(String code) {
        _persistence_checkFetchedForSet("code");
        _persistence_propertyChange("code", this.code, code);
        this.code = code;
    }

    protected Category _persistence_get_category() {
        _persistence_checkFetched("category");
        return this.category;
    }

    protected void _persistence_set_category(Category category) {
        _persistence_checkFetchedForSet("category");
        _persistence_propertyChange("category", this.category, category);
        this.category = category;
    }

    protected String _persistence_get_categoryEntityType() {
        _persistence_checkFetched("categoryEntityType");
        return this.categoryEntityType;
    }

    protected void _persistence_set_categoryEntityType(String categoryEntityType) {
        _persistence_checkFetchedForSet("categoryEntityType");
        _persistence_propertyChange("categoryEntityType", this.categoryEntityType, categoryEntityType);
        this.categoryEntityType = categoryEntityType;
    }

    protected String _persistence_get_dataType() {
        _persistence_checkFetched("dataType");
        return this.dataType;
    }

    protected void _persistence_set_dataType(String dataType) {
        _persistence_checkFetchedForSet("dataType");
        _persistence_propertyChange("dataType", this.dataType, dataType);
        this.dataType = dataType;
    }

    protected Boolean _persistence_get_isEntity() {
        _persistence_checkFetched("isEntity");
        return this.isEntity;
    }

    protected void _persistence_set_isEntity(Boolean isEntity) {
        _persistence_checkFetchedForSet("isEntity");
        _persistence_propertyChange("isEntity", this.isEntity, isEntity);
        this.isEntity = isEntity;
    }

    protected String _persistence_get_entityClass() {
        _persistence_checkFetched("entityClass");
        return this.entityClass;
    }

    protected void _persistence_set_entityClass(String entityClass) {
        _persistence_checkFetchedForSet("entityClass");
        _persistence_propertyChange("entityClass", this.entityClass, entityClass);
        this.entityClass = entityClass;
    }

    protected Integer _persistence_get_orderNo() {
        _persistence_checkFetched("orderNo");
        return this.orderNo;
    }

    protected void _persistence_set_orderNo(Integer orderNo) {
        _persistence_checkFetchedForSet("orderNo");
        _persistence_propertyChange("orderNo", this.orderNo, orderNo);
        this.orderNo = orderNo;
    }

    /** The entity class of an entity-valued attribute. */
    public Class getJavaClassForEntity() {
        String c = getEntityClass();
        try {
            return c == null || c.isEmpty() ? null : Class.forName(c);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "code": return code;
            case "category": return category;
            case "categoryEntityType": return categoryEntityType;
            case "dataType": return dataType;
            case "isEntity": return isEntity;
            case "entityClass": return entityClass;
            case "orderNo": return orderNo;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "code": code = (String) value; return;
            case "category": category = (Category) value; return;
            case "categoryEntityType": categoryEntityType = (String) value; return;
            case "dataType": dataType = (String) value; return;
            case "isEntity": isEntity = (Boolean) value; return;
            case "entityClass": entityClass = (String) value; return;
            case "orderNo": orderNo = (Integer) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
