/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** The value of a dynamic attribute of an entity. */
@Entity(name = "sys$CategoryAttributeValue")
@Table(name = "SYS_ATTR_VALUE")
public class CategoryAttributeValue extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CATEGORY_ATTR_ID")
    protected CategoryAttribute categoryAttribute;

    @Column(name = "CODE")
    protected String code;

    @Column(name = "ENTITY_ID")
    protected UUID entityId;

    /** The same column as entityId, read only: the project's queries read {@code entity.entityId}. */
    @Embedded
    @AttributeOverride(name = "entityId", column = @Column(name = "ENTITY_ID", insertable = false, updatable = false))
    protected ReferenceToEntity entity;

    @Lob
    @Column(name = "STRING_VALUE")
    protected String stringValue;

    @Column(name = "INTEGER_VALUE")
    protected Integer intValue;

    @Column(name = "DOUBLE_VALUE")
    protected Double doubleValue;

    @Column(name = "DECIMAL_VALUE")
    protected java.math.BigDecimal decimalValue;

    @Column(name = "BOOLEAN_VALUE")
    protected Boolean booleanValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_VALUE")
    protected Date dateValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_WOT_VALUE")
    protected Date dateWithoutTimeValue;

    @Column(name = "ENTITY_VALUE")
    protected UUID entityValue;

    @Column(name = "OBJECT_ENTITY_ID")
    protected UUID objectEntityId;

    public CategoryAttribute getCategoryAttribute() {
        return _persistence_get_categoryAttribute();
    }

    public void setCategoryAttribute(CategoryAttribute categoryAttribute) {
        CategoryAttribute __prev = this.categoryAttribute;
        _persistence_set_categoryAttribute(categoryAttribute);
        if (!InstanceUtils.propertyValueEquals(__prev, categoryAttribute)) {
            propertyChanged("categoryAttribute", __prev, categoryAttribute);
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

    public UUID getEntityId() {
        return _persistence_get_entityId();
    }

    public void setEntityId(UUID entityId) {
        UUID __prev = this.entityId;
        _persistence_set_entityId(entityId);
        if (!InstanceUtils.propertyValueEquals(__prev, entityId)) {
            propertyChanged("entityId", __prev, entityId);
        }
    }

    public ReferenceToEntity getEntity() {
        return entity;
    }

    public String getStringValue() {
        return _persistence_get_stringValue();
    }

    public void setStringValue(String stringValue) {
        String __prev = this.stringValue;
        _persistence_set_stringValue(stringValue);
        if (!InstanceUtils.propertyValueEquals(__prev, stringValue)) {
            propertyChanged("stringValue", __prev, stringValue);
        }
    }

    public Integer getIntValue() {
        return _persistence_get_intValue();
    }

    public void setIntValue(Integer intValue) {
        Integer __prev = this.intValue;
        _persistence_set_intValue(intValue);
        if (!InstanceUtils.propertyValueEquals(__prev, intValue)) {
            propertyChanged("intValue", __prev, intValue);
        }
    }

    public Double getDoubleValue() {
        return _persistence_get_doubleValue();
    }

    public void setDoubleValue(Double doubleValue) {
        Double __prev = this.doubleValue;
        _persistence_set_doubleValue(doubleValue);
        if (!InstanceUtils.propertyValueEquals(__prev, doubleValue)) {
            propertyChanged("doubleValue", __prev, doubleValue);
        }
    }

    public java.math.BigDecimal getDecimalValue() {
        return _persistence_get_decimalValue();
    }

    public void setDecimalValue(java.math.BigDecimal decimalValue) {
        java.math.BigDecimal __prev = this.decimalValue;
        _persistence_set_decimalValue(decimalValue);
        if (!InstanceUtils.propertyValueEquals(__prev, decimalValue)) {
            propertyChanged("decimalValue", __prev, decimalValue);
        }
    }

    public Boolean getBooleanValue() {
        return _persistence_get_booleanValue();
    }

    public void setBooleanValue(Boolean booleanValue) {
        Boolean __prev = this.booleanValue;
        _persistence_set_booleanValue(booleanValue);
        if (!InstanceUtils.propertyValueEquals(__prev, booleanValue)) {
            propertyChanged("booleanValue", __prev, booleanValue);
        }
    }

    public Date getDateValue() {
        return _persistence_get_dateValue();
    }

    public void setDateValue(Date dateValue) {
        Date __prev = this.dateValue;
        _persistence_set_dateValue(dateValue);
        if (!InstanceUtils.propertyValueEquals(__prev, dateValue)) {
            propertyChanged("dateValue", __prev, dateValue);
        }
    }

    public Date getDateWithoutTimeValue() {
        return _persistence_get_dateWithoutTimeValue();
    }

    public void setDateWithoutTimeValue(Date dateWithoutTimeValue) {
        Date __prev = this.dateWithoutTimeValue;
        _persistence_set_dateWithoutTimeValue(dateWithoutTimeValue);
        if (!InstanceUtils.propertyValueEquals(__prev, dateWithoutTimeValue)) {
            propertyChanged("dateWithoutTimeValue", __prev, dateWithoutTimeValue);
        }
    }

    public UUID getEntityValue() {
        return _persistence_get_entityValue();
    }

    public void setEntityValue(UUID entityValue) {
        UUID __prev = this.entityValue;
        _persistence_set_entityValue(entityValue);
        if (!InstanceUtils.propertyValueEquals(__prev, entityValue)) {
            propertyChanged("entityValue", __prev, entityValue);
        }
    }

    /** The value, whichever of the typed columns holds it. */
    public Object getValue() {
        if (getStringValue() != null)
            return getStringValue();
        if (getIntValue() != null)
            return getIntValue();
        if (getDoubleValue() != null)
            return getDoubleValue();
        if (getDecimalValue() != null)
            return getDecimalValue();
        if (getBooleanValue() != null)
            return getBooleanValue();
        if (getDateWithoutTimeValue() != null)
            return getDateWithoutTimeValue();
        if (getDateValue() != null)
            return getDateValue();
        // An entity-typed value comes back here as the bare UUID stored in entityValue, whereas
        // the framework's class returns the entity object it keeps alongside the reference.
        return getEntityValue();
    }

    /** Puts the value into the column of its type (an entity by its id) and clears the others. */
    public void setValue(Object value) {
        setStringValue(value instanceof String ? (String) value : null);
        setIntValue(value instanceof Integer ? (Integer) value : null);
        setDoubleValue(value instanceof Double ? (Double) value : null);
        setDecimalValue(value instanceof java.math.BigDecimal ? (java.math.BigDecimal) value : null);
        setBooleanValue(value instanceof Boolean ? (Boolean) value : null);
        setDateWithoutTimeValue(null);
        setDateValue(value instanceof Date ? (Date) value : null);
        Object entityId = value instanceof com.telsaria.cuba.core.entity.Entity ? ((com.telsaria.cuba.core.entity.Entity<?>) value).getId() : value;
        // Only a UUID id is kept, so an entity whose id has another type, or a value of any type
        // not tested above, leaves every column null and getValue then returns null; the framework
        // stores entity references in an embedded reference that can also hold ids other than
        // UUIDs.
        setEntityValue(entityId instanceof UUID ? (UUID) entityId : null);
    }

    public UUID getObjectEntityId() {
        return _persistence_get_objectEntityId();
    }

    public void setObjectEntityId(UUID objectEntityId) {
        UUID __prev = this.objectEntityId;
        _persistence_set_objectEntityId(objectEntityId);
        if (!InstanceUtils.propertyValueEquals(__prev, objectEntityId)) {
            propertyChanged("objectEntityId", __prev, objectEntityId);
        }
    }

    protected CategoryAttribute _persistence_get_categoryAttribute() {
        _persistence_checkFetched("categoryAttribute");
        return this.categoryAttribute;
    }

    protected void _persistence_set_categoryAttribute(CategoryAttribute categoryAttribute) {
        _persistence_checkFetchedForSet("categoryAttribute");
        _persistence_propertyChange("categoryAttribute", this.categoryAttribute, categoryAttribute);
        this.categoryAttribute = categoryAttribute;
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

    protected UUID _persistence_get_entityId() {
        _persistence_checkFetched("entityId");
        return this.entityId;
    }

    protected void _persistence_set_entityId(UUID entityId) {
        _persistence_checkFetchedForSet("entityId");
        _persistence_propertyChange("entityId", this.entityId, entityId);
        this.entityId = entityId;
    }

    protected String _persistence_get_stringValue() {
        _persistence_checkFetched("stringValue");
        return this.stringValue;
    }

    protected void _persistence_set_stringValue(String stringValue) {
        _persistence_checkFetchedForSet("stringValue");
        _persistence_propertyChange("stringValue", this.stringValue, stringValue);
        this.stringValue = stringValue;
    }

    protected Integer _persistence_get_intValue() {
        _persistence_checkFetched("intValue");
        return this.intValue;
    }

    protected void _persistence_set_intValue(Integer intValue) {
        _persistence_checkFetchedForSet("intValue");
        _persistence_propertyChange("intValue", this.intValue, intValue);
        this.intValue = intValue;
    }

    protected Double _persistence_get_doubleValue() {
        _persistence_checkFetched("doubleValue");
        return this.doubleValue;
    }

    protected void _persistence_set_doubleValue(Double doubleValue) {
        _persistence_checkFetchedForSet("doubleValue");
        _persistence_propertyChange("doubleValue", this.doubleValue, doubleValue);
        this.doubleValue = doubleValue;
    }

    protected java.math.BigDecimal _persistence_get_decimalValue() {
        _persistence_checkFetched("decimalValue");
        return this.decimalValue;
    }

    protected void _persistence_set_decimalValue(java.math.BigDecimal decimalValue) {
        _persistence_checkFetchedForSet("decimalValue");
        _persistence_propertyChange("decimalValue", this.decimalValue, decimalValue);
        this.decimalValue = decimalValue;
    }

    protected Boolean _persistence_get_booleanValue() {
        _persistence_checkFetched("booleanValue");
        return this.booleanValue;
    }

    protected void _persistence_set_booleanValue(Boolean booleanValue) {
        _persistence_checkFetchedForSet("booleanValue");
        _persistence_propertyChange("booleanValue", this.booleanValue, booleanValue);
        this.booleanValue = booleanValue;
    }

    protected Date _persistence_get_dateValue() {
        _persistence_checkFetched("dateValue");
        return this.dateValue;
    }

    protected void _persistence_set_dateValue(Date dateValue) {
        _persistence_checkFetchedForSet("dateValue");
        _persistence_propertyChange("dateValue", this.dateValue, dateValue);
        this.dateValue = dateValue;
    }

    protected Date _persistence_get_dateWithoutTimeValue() {
        _persistence_checkFetched("dateWithoutTimeValue");
        return this.dateWithoutTimeValue;
    }

    protected void _persistence_set_dateWithoutTimeValue(Date dateWithoutTimeValue) {
        _persistence_checkFetchedForSet("dateWithoutTimeValue");
        _persistence_propertyChange("dateWithoutTimeValue", this.dateWithoutTimeValue, dateWithoutTimeValue);
        this.dateWithoutTimeValue = dateWithoutTimeValue;
    }

    protected UUID _persistence_get_entityValue() {
        _persistence_checkFetched("entityValue");
        return this.entityValue;
    }

    protected void _persistence_set_entityValue(UUID entityValue) {
        _persistence_checkFetchedForSet("entityValue");
        _persistence_propertyChange("entityValue", this.entityValue, entityValue);
        this.entityValue = entityValue;
    }

    protected UUID _persistence_get_objectEntityId() {
        _persistence_checkFetched("objectEntityId");
        return this.objectEntityId;
    }

    protected void _persistence_set_objectEntityId(UUID objectEntityId) {
        _persistence_checkFetchedForSet("objectEntityId");
        _persistence_propertyChange("objectEntityId", this.objectEntityId, objectEntityId);
        this.objectEntityId = objectEntityId;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "categoryAttribute": return categoryAttribute;
            case "code": return code;
            case "entityId": return entityId;
            case "stringValue": return stringValue;
            case "intValue": return intValue;
            case "doubleValue": return doubleValue;
            case "decimalValue": return decimalValue;
            case "booleanValue": return booleanValue;
            case "dateValue": return dateValue;
            case "dateWithoutTimeValue": return dateWithoutTimeValue;
            case "entityValue": return entityValue;
            case "objectEntityId": return objectEntityId;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "categoryAttribute": categoryAttribute = (CategoryAttribute) value; return;
            case "code": code = (String) value; return;
            case "entityId": entityId = (UUID) value; return;
            case "stringValue": stringValue = (String) value; return;
            case "intValue": intValue = (Integer) value; return;
            case "doubleValue": doubleValue = (Double) value; return;
            case "decimalValue": decimalValue = (java.math.BigDecimal) value; return;
            case "booleanValue": booleanValue = (Boolean) value; return;
            case "dateValue": dateValue = (Date) value; return;
            case "dateWithoutTimeValue": dateWithoutTimeValue = (Date) value; return;
            case "entityValue": entityValue = (UUID) value; return;
            case "objectEntityId": objectEntityId = (UUID) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The id of the entity this value refers to (an entity-typed attribute). */
    public Object getObjectEntityValueId() {
        // Returns the UUID field as it stands, whereas the framework reads this id out of its
        // embedded entity reference.
        return entityValue;
    }
}
