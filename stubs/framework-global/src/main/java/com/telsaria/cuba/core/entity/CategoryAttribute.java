/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/**
 * Holds the stored definition of one dynamic attribute. Each public setter runs
 * _persistence_checkFetchedForSet and _persistence_propertyChange, either directly or through its
 * _persistence_set_ helper, before it stores the value. It then calls propertyChanged only when
 * InstanceUtils.propertyValueEquals finds the old and new values different. The string-keyed
 * _persistence_get and _persistence_set pair reads and writes the raw fields with none of those
 * steps.
 */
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

    @Column(name = "TARGET_SCREENS", length = 4000)
    protected String targetScreens;

    @Column(name = "DEFAULT_STRING")
    protected String defaultString;

    @Column(name = "DEFAULT_INT")
    protected Integer defaultInt;

    @Column(name = "DEFAULT_DOUBLE")
    protected Double defaultDouble;

    @Column(name = "DEFAULT_BOOLEAN")
    protected Boolean defaultBoolean;

    @Column(name = "DEFAULT_DATE")
    @Temporal(TemporalType.DATE)
    protected Date defaultDate;

    @Column(name = "DEFAULT_DATE_IS_CURRENT")
    protected Boolean defaultDateIsCurrent;

    @Column(name = "DEFAULT_ENTITY_VALUE")
    protected UUID defaultEntity;

    @Column(name = "ENUMERATION", length = 500)
    protected String enumeration;

    @Column(name = "LOOKUP")
    protected Boolean lookup;

    @Column(name = "JOIN_CLAUSE")
    protected String joinClause;

    @Column(name = "WHERE_CLAUSE")
    protected String whereClause;

    @Column(name = "REQUIRED")
    protected Boolean required;

    @Column(name = "SCREEN", length = 255)
    protected String screen;

    @Column(name = "WIDTH", length = 20)
    protected String width;

    @Column(name = "ROWS_COUNT")
    protected Integer rowsCount;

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

    public com.telsaria.cuba.core.app.dynamicattributes.PropertyType getDataType() {
        return com.telsaria.cuba.core.app.dynamicattributes.PropertyType.fromId(_persistence_get_dataType());
    }

    public void setDataType(com.telsaria.cuba.core.app.dynamicattributes.PropertyType type) {
        String dataType = type == null ? null : type.getId();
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

    public String getTargetScreens() {
        return _persistence_get_targetScreens();
    }

    public void setTargetScreens(String targetScreens) {
        String __prev = this.targetScreens;
        _persistence_set_targetScreens(targetScreens);
        if (!InstanceUtils.propertyValueEquals(__prev, targetScreens)) {
            propertyChanged("targetScreens", __prev, targetScreens);
        }
    }

    public String getDefaultString() {
        return _persistence_get_defaultString();
    }

    public void setDefaultString(String defaultString) {
        String __prev = this.defaultString;
        _persistence_set_defaultString(defaultString);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultString)) {
            propertyChanged("defaultString", __prev, defaultString);
        }
    }

    public Integer getDefaultInt() {
        return _persistence_get_defaultInt();
    }

    public void setDefaultInt(Integer defaultInt) {
        Integer __prev = this.defaultInt;
        _persistence_set_defaultInt(defaultInt);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultInt)) {
            propertyChanged("defaultInt", __prev, defaultInt);
        }
    }

    public Double getDefaultDouble() {
        return _persistence_get_defaultDouble();
    }

    public void setDefaultDouble(Double defaultDouble) {
        Double __prev = this.defaultDouble;
        _persistence_set_defaultDouble(defaultDouble);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultDouble)) {
            propertyChanged("defaultDouble", __prev, defaultDouble);
        }
    }

    public Boolean getDefaultBoolean() {
        return _persistence_get_defaultBoolean();
    }

    public void setDefaultBoolean(Boolean defaultBoolean) {
        Boolean __prev = this.defaultBoolean;
        _persistence_set_defaultBoolean(defaultBoolean);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultBoolean)) {
            propertyChanged("defaultBoolean", __prev, defaultBoolean);
        }
    }

    public Date getDefaultDate() {
        return _persistence_get_defaultDate();
    }

    public void setDefaultDate(Date defaultDate) {
        Date __prev = this.defaultDate;
        _persistence_set_defaultDate(defaultDate);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultDate)) {
            propertyChanged("defaultDate", __prev, defaultDate);
        }
    }

    public Boolean getDefaultDateIsCurrent() {
        return _persistence_get_defaultDateIsCurrent();
    }

    public void setDefaultDateIsCurrent(Boolean defaultDateIsCurrent) {
        Boolean __prev = this.defaultDateIsCurrent;
        _persistence_set_defaultDateIsCurrent(defaultDateIsCurrent);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultDateIsCurrent)) {
            propertyChanged("defaultDateIsCurrent", __prev, defaultDateIsCurrent);
        }
    }

    public UUID getDefaultEntity() {
        return _persistence_get_defaultEntity();
    }

    public void setDefaultEntity(UUID defaultEntity) {
        UUID __prev = this.defaultEntity;
        _persistence_set_defaultEntity(defaultEntity);
        if (!InstanceUtils.propertyValueEquals(__prev, defaultEntity)) {
            propertyChanged("defaultEntity", __prev, defaultEntity);
        }
    }

    public String getEnumeration() {
        return _persistence_get_enumeration();
    }

    public void setEnumeration(String enumeration) {
        String __prev = this.enumeration;
        _persistence_set_enumeration(enumeration);
        if (!InstanceUtils.propertyValueEquals(__prev, enumeration)) {
            propertyChanged("enumeration", __prev, enumeration);
        }
    }

    public String getJoinClause() {
        return _persistence_get_joinClause();
    }

    public void setJoinClause(String joinClause) {
        String __prev = this.joinClause;
        _persistence_set_joinClause(joinClause);
        if (!InstanceUtils.propertyValueEquals(__prev, joinClause)) {
            propertyChanged("joinClause", __prev, joinClause);
        }
    }

    protected String _persistence_get_joinClause() {
        _persistence_checkFetched("joinClause");
        return this.joinClause;
    }

    protected void _persistence_set_joinClause(String joinClause) {
        _persistence_checkFetchedForSet("joinClause");
        _persistence_propertyChange("joinClause", this.joinClause, joinClause);
        this.joinClause = joinClause;
    }

    public String getWhereClause() {
        return _persistence_get_whereClause();
    }

    public void setWhereClause(String whereClause) {
        String __prev = this.whereClause;
        _persistence_set_whereClause(whereClause);
        if (!InstanceUtils.propertyValueEquals(__prev, whereClause)) {
            propertyChanged("whereClause", __prev, whereClause);
        }
    }

    protected String _persistence_get_whereClause() {
        _persistence_checkFetched("whereClause");
        return this.whereClause;
    }

    protected void _persistence_set_whereClause(String whereClause) {
        _persistence_checkFetchedForSet("whereClause");
        _persistence_propertyChange("whereClause", this.whereClause, whereClause);
        this.whereClause = whereClause;
    }

    public Boolean getLookup() {
        return _persistence_get_lookup();
    }

    public void setLookup(Boolean lookup) {
        Boolean __prev = this.lookup;
        _persistence_set_lookup(lookup);
        if (!InstanceUtils.propertyValueEquals(__prev, lookup)) {
            propertyChanged("lookup", __prev, lookup);
        }
    }

    public Boolean getRequired() {
        return _persistence_get_required();
    }

    public void setRequired(Boolean required) {
        Boolean __prev = this.required;
        _persistence_set_required(required);
        if (!InstanceUtils.propertyValueEquals(__prev, required)) {
            propertyChanged("required", __prev, required);
        }
    }

    public String getScreen() {
        return _persistence_get_screen();
    }

    public void setScreen(String screen) {
        String __prev = this.screen;
        _persistence_set_screen(screen);
        if (!InstanceUtils.propertyValueEquals(__prev, screen)) {
            propertyChanged("screen", __prev, screen);
        }
    }

    public String getWidth() {
        return _persistence_get_width();
    }

    public void setWidth(String width) {
        String __prev = this.width;
        _persistence_set_width(width);
        if (!InstanceUtils.propertyValueEquals(__prev, width)) {
            propertyChanged("width", __prev, width);
        }
    }

    public Integer getRowsCount() {
        return _persistence_get_rowsCount();
    }

    public void setRowsCount(Integer rowsCount) {
        Integer __prev = this.rowsCount;
        _persistence_set_rowsCount(rowsCount);
        if (!InstanceUtils.propertyValueEquals(__prev, rowsCount)) {
            propertyChanged("rowsCount", __prev, rowsCount);
        }
    }

    protected String _persistence_get_targetScreens() {
        _persistence_checkFetched("targetScreens");
        return this.targetScreens;
    }

    protected void _persistence_set_targetScreens(String targetScreens) {
        _persistence_checkFetchedForSet("targetScreens");
        _persistence_propertyChange("targetScreens", this.targetScreens, targetScreens);
        this.targetScreens = targetScreens;
    }

    protected String _persistence_get_defaultString() {
        _persistence_checkFetched("defaultString");
        return this.defaultString;
    }

    protected void _persistence_set_defaultString(String defaultString) {
        _persistence_checkFetchedForSet("defaultString");
        _persistence_propertyChange("defaultString", this.defaultString, defaultString);
        this.defaultString = defaultString;
    }

    protected Integer _persistence_get_defaultInt() {
        _persistence_checkFetched("defaultInt");
        return this.defaultInt;
    }

    protected void _persistence_set_defaultInt(Integer defaultInt) {
        _persistence_checkFetchedForSet("defaultInt");
        _persistence_propertyChange("defaultInt", this.defaultInt, defaultInt);
        this.defaultInt = defaultInt;
    }

    protected Double _persistence_get_defaultDouble() {
        _persistence_checkFetched("defaultDouble");
        return this.defaultDouble;
    }

    protected void _persistence_set_defaultDouble(Double defaultDouble) {
        _persistence_checkFetchedForSet("defaultDouble");
        _persistence_propertyChange("defaultDouble", this.defaultDouble, defaultDouble);
        this.defaultDouble = defaultDouble;
    }

    protected Boolean _persistence_get_defaultBoolean() {
        _persistence_checkFetched("defaultBoolean");
        return this.defaultBoolean;
    }

    protected void _persistence_set_defaultBoolean(Boolean defaultBoolean) {
        _persistence_checkFetchedForSet("defaultBoolean");
        _persistence_propertyChange("defaultBoolean", this.defaultBoolean, defaultBoolean);
        this.defaultBoolean = defaultBoolean;
    }

    protected Date _persistence_get_defaultDate() {
        _persistence_checkFetched("defaultDate");
        return this.defaultDate;
    }

    protected void _persistence_set_defaultDate(Date defaultDate) {
        _persistence_checkFetchedForSet("defaultDate");
        _persistence_propertyChange("defaultDate", this.defaultDate, defaultDate);
        this.defaultDate = defaultDate;
    }

    protected Boolean _persistence_get_defaultDateIsCurrent() {
        _persistence_checkFetched("defaultDateIsCurrent");
        return this.defaultDateIsCurrent;
    }

    protected void _persistence_set_defaultDateIsCurrent(Boolean defaultDateIsCurrent) {
        _persistence_checkFetchedForSet("defaultDateIsCurrent");
        _persistence_propertyChange("defaultDateIsCurrent", this.defaultDateIsCurrent, defaultDateIsCurrent);
        this.defaultDateIsCurrent = defaultDateIsCurrent;
    }

    protected UUID _persistence_get_defaultEntity() {
        _persistence_checkFetched("defaultEntity");
        return this.defaultEntity;
    }

    protected void _persistence_set_defaultEntity(UUID defaultEntity) {
        _persistence_checkFetchedForSet("defaultEntity");
        _persistence_propertyChange("defaultEntity", this.defaultEntity, defaultEntity);
        this.defaultEntity = defaultEntity;
    }

    protected String _persistence_get_enumeration() {
        _persistence_checkFetched("enumeration");
        return this.enumeration;
    }

    protected void _persistence_set_enumeration(String enumeration) {
        _persistence_checkFetchedForSet("enumeration");
        _persistence_propertyChange("enumeration", this.enumeration, enumeration);
        this.enumeration = enumeration;
    }

    protected Boolean _persistence_get_lookup() {
        _persistence_checkFetched("lookup");
        return this.lookup;
    }

    protected void _persistence_set_lookup(Boolean lookup) {
        _persistence_checkFetchedForSet("lookup");
        _persistence_propertyChange("lookup", this.lookup, lookup);
        this.lookup = lookup;
    }

    protected Boolean _persistence_get_required() {
        _persistence_checkFetched("required");
        return this.required;
    }

    protected void _persistence_set_required(Boolean required) {
        _persistence_checkFetchedForSet("required");
        _persistence_propertyChange("required", this.required, required);
        this.required = required;
    }

    protected String _persistence_get_screen() {
        _persistence_checkFetched("screen");
        return this.screen;
    }

    protected void _persistence_set_screen(String screen) {
        _persistence_checkFetchedForSet("screen");
        _persistence_propertyChange("screen", this.screen, screen);
        this.screen = screen;
    }

    protected String _persistence_get_width() {
        _persistence_checkFetched("width");
        return this.width;
    }

    protected void _persistence_set_width(String width) {
        _persistence_checkFetchedForSet("width");
        _persistence_propertyChange("width", this.width, width);
        this.width = width;
    }

    protected Integer _persistence_get_rowsCount() {
        _persistence_checkFetched("rowsCount");
        return this.rowsCount;
    }

    protected void _persistence_set_rowsCount(Integer rowsCount) {
        _persistence_checkFetchedForSet("rowsCount");
        _persistence_propertyChange("rowsCount", this.rowsCount, rowsCount);
        this.rowsCount = rowsCount;
    }

    /** The entity class of an entity-valued attribute. */
    public Class getJavaClassForEntity() {
        String c = getEntityClass();
        try {
            // This stub resolves the name with Class.forName and wraps a missing class in a
            // RuntimeException. The framework class loads the name through its scripting service
            // instead, which gives null for a class it cannot find.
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
            case "targetScreens": return targetScreens;
            case "defaultString": return defaultString;
            case "defaultInt": return defaultInt;
            case "defaultDouble": return defaultDouble;
            case "defaultBoolean": return defaultBoolean;
            case "defaultDate": return defaultDate;
            case "defaultDateIsCurrent": return defaultDateIsCurrent;
            case "defaultEntity": return defaultEntity;
            case "enumeration": return enumeration;
            case "lookup": return lookup;
            case "joinClause": return joinClause;
            case "whereClause": return whereClause;
            case "required": return required;
            case "screen": return screen;
            case "width": return width;
            case "rowsCount": return rowsCount;
            case "isCollection": return isCollection;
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
            case "targetScreens": targetScreens = (String) value; return;
            case "defaultString": defaultString = (String) value; return;
            case "defaultInt": defaultInt = (Integer) value; return;
            case "defaultDouble": defaultDouble = (Double) value; return;
            case "defaultBoolean": defaultBoolean = (Boolean) value; return;
            case "defaultDate": defaultDate = (Date) value; return;
            case "defaultDateIsCurrent": defaultDateIsCurrent = (Boolean) value; return;
            case "defaultEntity": defaultEntity = (UUID) value; return;
            case "enumeration": enumeration = (String) value; return;
            case "lookup": lookup = (Boolean) value; return;
            case "joinClause": joinClause = (String) value; return;
            case "whereClause": whereClause = (String) value; return;
            case "required": required = (Boolean) value; return;
            case "screen": screen = (String) value; return;
            case "width": width = (String) value; return;
            case "rowsCount": rowsCount = (Integer) value; return;
            case "isCollection": isCollection = (Boolean) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The attribute's caption in the user's language (attributes carry one name here). */
    public String getLocaleName() {
        // This stub always returns the plain name. The framework class first looks for a caption
        // for the current locale in the attribute's stored locale names, and falls back to name
        // only when none is found.
        return name;
    }

    @Column(name = "IS_COLLECTION")
    protected Boolean isCollection;

    /** Whether the attribute holds a list of values. */
    public Boolean getIsCollection() {
        _persistence_checkFetched("isCollection");
        return isCollection;
    }

    public void setIsCollection(Boolean isCollection) {
        Boolean __prev = this.isCollection;
        _persistence_checkFetchedForSet("isCollection");
        _persistence_propertyChange("isCollection", __prev, isCollection);
        this.isCollection = isCollection;
        if (!InstanceUtils.propertyValueEquals(__prev, isCollection)) {
            propertyChanged("isCollection", __prev, isCollection);
        }
    }

    /** The default value of the attribute's type: text, number, flag, date (now when "current"), or the id of the default entity. */
    public Object getDefaultValue() {
        // This stub returns the first default field that is set, in this fixed order, whatever the
        // data type. For example, an integer attribute that also keeps an old defaultString
        // returns the string here. The framework class instead picks the single field that matches
        // getDataType and returns it even when it is null.
        if (getDefaultString() != null) return getDefaultString();
        if (getDefaultInt() != null) return getDefaultInt();
        if (getDefaultDouble() != null) return getDefaultDouble();
        if (getDefaultBoolean() != null) return getDefaultBoolean();
        if (Boolean.TRUE.equals(getDefaultDateIsCurrent())) return com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.TimeSource.class).currentTimestamp();
        if (getDefaultDate() != null) return getDefaultDate();
        return getDefaultEntity();
    }
}
