/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A row-level constraint of an access group on an entity: JPQL join/where clauses added to the queries of that entity (check type "db"), for an operation type ("read", "all", ...). */
@Entity(name = "sec$Constraint")
@Table(name = "SEC_CONSTRAINT")
public class Constraint extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "CHECK_TYPE", length = 50)
    protected String checkType;

    @Column(name = "OPERATION_TYPE", length = 50)
    protected String operationType;

    @Column(name = "CODE", length = 255)
    protected String code;

    @Column(name = "ENTITY_NAME", length = 255, nullable = false)
    protected String entityName;

    @Column(name = "JOIN_CLAUSE", length = 500)
    protected String joinClause;

    @Column(name = "WHERE_CLAUSE", length = 1000)
    protected String whereClause;

    @Lob
    @Column(name = "GROOVY_SCRIPT")
    protected String groovyScript;

    @Lob
    @Column(name = "FILTER_XML")
    protected String filterXml;

    @Column(name = "IS_ACTIVE")
    protected Boolean isActive;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GROUP_ID")
    protected Group group;

    public ConstraintCheckType getCheckType() {
        return ConstraintCheckType.fromId(_persistence_get_checkType());
    }

    public void setCheckType(ConstraintCheckType type) {
        String checkType = type == null ? null : type.getId();
        String __prev = this.checkType;
        _persistence_set_checkType(checkType);
        if (!InstanceUtils.propertyValueEquals(__prev, checkType)) {
            propertyChanged("checkType", __prev, checkType);
        }
    }

    public ConstraintOperationType getOperationType() {
        return ConstraintOperationType.fromId(_persistence_get_operationType());
    }

    public void setOperationType(ConstraintOperationType type) {
        String operationType = type == null ? null : type.getId();
        String __prev = this.operationType;
        _persistence_set_operationType(operationType);
        if (!InstanceUtils.propertyValueEquals(__prev, operationType)) {
            propertyChanged("operationType", __prev, operationType);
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

    public String getEntityName() {
        return _persistence_get_entityName();
    }

    public void setEntityName(String entityName) {
        String __prev = this.entityName;
        _persistence_set_entityName(entityName);
        if (!InstanceUtils.propertyValueEquals(__prev, entityName)) {
            propertyChanged("entityName", __prev, entityName);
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

    public String getGroovyScript() {
        return _persistence_get_groovyScript();
    }

    public void setGroovyScript(String groovyScript) {
        String __prev = this.groovyScript;
        _persistence_set_groovyScript(groovyScript);
        if (!InstanceUtils.propertyValueEquals(__prev, groovyScript)) {
            propertyChanged("groovyScript", __prev, groovyScript);
        }
    }

    public String getFilterXml() {
        return _persistence_get_filterXml();
    }

    public void setFilterXml(String filterXml) {
        String __prev = this.filterXml;
        _persistence_set_filterXml(filterXml);
        if (!InstanceUtils.propertyValueEquals(__prev, filterXml)) {
            propertyChanged("filterXml", __prev, filterXml);
        }
    }

    public Boolean getIsActive() {
        return _persistence_get_isActive();
    }

    public void setIsActive(Boolean isActive) {
        Boolean __prev = this.isActive;
        _persistence_set_isActive(isActive);
        if (!InstanceUtils.propertyValueEquals(__prev, isActive)) {
            propertyChanged("isActive", __prev, isActive);
        }
    }

    public Group getGroup() {
        return _persistence_get_group();
    }

    public void setGroup(Group group) {
        Group __prev = this.group;
        _persistence_set_group(group);
        if (!InstanceUtils.propertyValueEquals(__prev, group)) {
            propertyChanged("group", __prev, group);
        }
    }

    protected String _persistence_get_checkType() {
        _persistence_checkFetched("checkType");
        return this.checkType;
    }

    protected void _persistence_set_checkType(String checkType) {
        _persistence_checkFetchedForSet("checkType");
        _persistence_propertyChange("checkType", this.checkType, checkType);
        this.checkType = checkType;
    }

    protected String _persistence_get_operationType() {
        _persistence_checkFetched("operationType");
        return this.operationType;
    }

    protected void _persistence_set_operationType(String operationType) {
        _persistence_checkFetchedForSet("operationType");
        _persistence_propertyChange("operationType", this.operationType, operationType);
        this.operationType = operationType;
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

    protected String _persistence_get_entityName() {
        _persistence_checkFetched("entityName");
        return this.entityName;
    }

    protected void _persistence_set_entityName(String entityName) {
        _persistence_checkFetchedForSet("entityName");
        _persistence_propertyChange("entityName", this.entityName, entityName);
        this.entityName = entityName;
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

    protected String _persistence_get_whereClause() {
        _persistence_checkFetched("whereClause");
        return this.whereClause;
    }

    protected void _persistence_set_whereClause(String whereClause) {
        _persistence_checkFetchedForSet("whereClause");
        _persistence_propertyChange("whereClause", this.whereClause, whereClause);
        this.whereClause = whereClause;
    }

    protected String _persistence_get_groovyScript() {
        _persistence_checkFetched("groovyScript");
        return this.groovyScript;
    }

    protected void _persistence_set_groovyScript(String groovyScript) {
        _persistence_checkFetchedForSet("groovyScript");
        _persistence_propertyChange("groovyScript", this.groovyScript, groovyScript);
        this.groovyScript = groovyScript;
    }

    protected String _persistence_get_filterXml() {
        _persistence_checkFetched("filterXml");
        return this.filterXml;
    }

    protected void _persistence_set_filterXml(String filterXml) {
        _persistence_checkFetchedForSet("filterXml");
        _persistence_propertyChange("filterXml", this.filterXml, filterXml);
        this.filterXml = filterXml;
    }

    protected Boolean _persistence_get_isActive() {
        _persistence_checkFetched("isActive");
        return this.isActive;
    }

    protected void _persistence_set_isActive(Boolean isActive) {
        _persistence_checkFetchedForSet("isActive");
        _persistence_propertyChange("isActive", this.isActive, isActive);
        this.isActive = isActive;
    }

    protected Group _persistence_get_group() {
        _persistence_checkFetched("group");
        return this.group;
    }

    protected void _persistence_set_group(Group group) {
        _persistence_checkFetchedForSet("group");
        _persistence_propertyChange("group", this.group, group);
        this.group = group;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "checkType": return checkType;
            case "operationType": return operationType;
            case "code": return code;
            case "entityName": return entityName;
            case "joinClause": return joinClause;
            case "whereClause": return whereClause;
            case "groovyScript": return groovyScript;
            case "filterXml": return filterXml;
            case "isActive": return isActive;
            case "group": return group;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "checkType": checkType = (String) value; return;
            case "operationType": operationType = (String) value; return;
            case "code": code = (String) value; return;
            case "entityName": entityName = (String) value; return;
            case "joinClause": joinClause = (String) value; return;
            case "whereClause": whereClause = (String) value; return;
            case "groovyScript": groovyScript = (String) value; return;
            case "filterXml": filterXml = (String) value; return;
            case "isActive": isActive = (Boolean) value; return;
            case "group": group = (Group) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
