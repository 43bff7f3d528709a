/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A saved filter of a screen component. */
@Entity(name = "sec$Filter")
@Table(name = "SEC_FILTER")
public class FilterEntity extends BaseUuidEntity implements SoftDelete, com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    @Column(name = "UPDATED_BY")
    protected String updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DELETE_TS")
    protected Date deleteTs;

    @Column(name = "DELETED_BY")
    protected String deletedBy;

    @Column(name = "COMPONENT")
    protected String componentId;

    @Column(name = "NAME")
    protected String name;

    @Column(name = "CODE")
    protected String code;

    @Lob
    @Column(name = "XML")
    protected String xml;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "GLOBAL_DEFAULT")
    protected Boolean globalDefault;

    public Date getCreateTs() {
        return _persistence_get_createTs();
    }

    public void setCreateTs(Date createTs) {
        Date __prev = this.createTs;
        _persistence_set_createTs(createTs);
        if (!InstanceUtils.propertyValueEquals(__prev, createTs)) {
            propertyChanged("createTs", __prev, createTs);
        }
    }

    public String getCreatedBy() {
        return _persistence_get_createdBy();
    }

    public void setCreatedBy(String createdBy) {
        String __prev = this.createdBy;
        _persistence_set_createdBy(createdBy);
        if (!InstanceUtils.propertyValueEquals(__prev, createdBy)) {
            propertyChanged("createdBy", __prev, createdBy);
        }
    }

    public Date getUpdateTs() {
        return _persistence_get_updateTs();
    }

    public void setUpdateTs(Date updateTs) {
        Date __prev = this.updateTs;
        _persistence_set_updateTs(updateTs);
        if (!InstanceUtils.propertyValueEquals(__prev, updateTs)) {
            propertyChanged("updateTs", __prev, updateTs);
        }
    }

    public String getUpdatedBy() {
        return _persistence_get_updatedBy();
    }

    public void setUpdatedBy(String updatedBy) {
        String __prev = this.updatedBy;
        _persistence_set_updatedBy(updatedBy);
        if (!InstanceUtils.propertyValueEquals(__prev, updatedBy)) {
            propertyChanged("updatedBy", __prev, updatedBy);
        }
    }

    public Date getDeleteTs() {
        return _persistence_get_deleteTs();
    }

    public void setDeleteTs(Date deleteTs) {
        Date __prev = this.deleteTs;
        _persistence_set_deleteTs(deleteTs);
        if (!InstanceUtils.propertyValueEquals(__prev, deleteTs)) {
            propertyChanged("deleteTs", __prev, deleteTs);
        }
    }

    public String getDeletedBy() {
        return _persistence_get_deletedBy();
    }

    public void setDeletedBy(String deletedBy) {
        String __prev = this.deletedBy;
        _persistence_set_deletedBy(deletedBy);
        if (!InstanceUtils.propertyValueEquals(__prev, deletedBy)) {
            propertyChanged("deletedBy", __prev, deletedBy);
        }
    }

    public String getComponentId() {
        return _persistence_get_componentId();
    }

    public void setComponentId(String componentId) {
        String __prev = this.componentId;
        _persistence_set_componentId(componentId);
        if (!InstanceUtils.propertyValueEquals(__prev, componentId)) {
            propertyChanged("componentId", __prev, componentId);
        }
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

    public String getXml() {
        return _persistence_get_xml();
    }

    public void setXml(String xml) {
        String __prev = this.xml;
        _persistence_set_xml(xml);
        if (!InstanceUtils.propertyValueEquals(__prev, xml)) {
            propertyChanged("xml", __prev, xml);
        }
    }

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

    public Boolean getGlobalDefault() {
        return _persistence_get_globalDefault();
    }

    public void setGlobalDefault(Boolean globalDefault) {
        Boolean __prev = this.globalDefault;
        _persistence_set_globalDefault(globalDefault);
        if (!InstanceUtils.propertyValueEquals(__prev, globalDefault)) {
            propertyChanged("globalDefault", __prev, globalDefault);
        }
    }

    @Override
    public Boolean isDeleted() {
        return deleteTs != null;
    }

    protected Date _persistence_get_createTs() {
        _persistence_checkFetched("createTs");
        return this.createTs;
    }

    protected void _persistence_set_createTs(Date createTs) {
        _persistence_checkFetchedForSet("createTs");
        _persistence_propertyChange("createTs", this.createTs, createTs);
        this.createTs = createTs;
    }

    protected String _persistence_get_createdBy() {
        _persistence_checkFetched("createdBy");
        return this.createdBy;
    }

    protected void _persistence_set_createdBy(String createdBy) {
        _persistence_checkFetchedForSet("createdBy");
        _persistence_propertyChange("createdBy", this.createdBy, createdBy);
        this.createdBy = createdBy;
    }

    protected Date _persistence_get_updateTs() {
        _persistence_checkFetched("updateTs");
        return this.updateTs;
    }

    protected void _persistence_set_updateTs(Date updateTs) {
        _persistence_checkFetchedForSet("updateTs");
        _persistence_propertyChange("updateTs", this.updateTs, updateTs);
        this.updateTs = updateTs;
    }

    protected String _persistence_get_updatedBy() {
        _persistence_checkFetched("updatedBy");
        return this.updatedBy;
    }

    protected void _persistence_set_updatedBy(String updatedBy) {
        _persistence_checkFetchedForSet("updatedBy");
        _persistence_propertyChange("updatedBy", this.updatedBy, updatedBy);
        this.updatedBy = updatedBy;
    }

    protected Date _persistence_get_deleteTs() {
        _persistence_checkFetched("deleteTs");
        return this.deleteTs;
    }

    protected void _persistence_set_deleteTs(Date deleteTs) {
        _persistence_checkFetchedForSet("deleteTs");
        _persistence_propertyChange("deleteTs", this.deleteTs, deleteTs);
        this.deleteTs = deleteTs;
    }

    protected String _persistence_get_deletedBy() {
        _persistence_checkFetched("deletedBy");
        return this.deletedBy;
    }

    protected void _persistence_set_deletedBy(String deletedBy) {
        _persistence_checkFetchedForSet("deletedBy");
        _persistence_propertyChange("deletedBy", this.deletedBy, deletedBy);
        this.deletedBy = deletedBy;
    }

    protected String _persistence_get_componentId() {
        _persistence_checkFetched("componentId");
        return this.componentId;
    }

    protected void _persistence_set_componentId(String componentId) {
        _persistence_checkFetchedForSet("componentId");
        _persistence_propertyChange("componentId", this.componentId, componentId);
        this.componentId = componentId;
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

    protected String _persistence_get_xml() {
        _persistence_checkFetched("xml");
        return this.xml;
    }

    protected void _persistence_set_xml(String xml) {
        _persistence_checkFetchedForSet("xml");
        _persistence_propertyChange("xml", this.xml, xml);
        this.xml = xml;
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

    protected Boolean _persistence_get_globalDefault() {
        _persistence_checkFetched("globalDefault");
        return this.globalDefault;
    }

    protected void _persistence_set_globalDefault(Boolean globalDefault) {
        _persistence_checkFetchedForSet("globalDefault");
        _persistence_propertyChange("globalDefault", this.globalDefault, globalDefault);
        this.globalDefault = globalDefault;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "updateTs": return updateTs;
            case "updatedBy": return updatedBy;
            case "deleteTs": return deleteTs;
            case "deletedBy": return deletedBy;
            case "componentId": return componentId;
            case "name": return name;
            case "code": return code;
            case "xml": return xml;
            case "user": return user;
            case "globalDefault": return globalDefault;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "updateTs": updateTs = (Date) value; return;
            case "updatedBy": updatedBy = (String) value; return;
            case "deleteTs": deleteTs = (Date) value; return;
            case "deletedBy": deletedBy = (String) value; return;
            case "componentId": componentId = (String) value; return;
            case "name": name = (String) value; return;
            case "code": code = (String) value; return;
            case "xml": xml = (String) value; return;
            case "user": user = (User) value; return;
            case "globalDefault": globalDefault = (Boolean) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The folder the filter was opened from (not stored). */
    @Transient
    protected com.telsaria.cuba.core.entity.AbstractSearchFolder folder;

    /** Whether the filter is the user's default, applied on opening, a set (not stored). */
    @Transient
    protected Boolean isDefault = false;

    @Transient
    protected Boolean applyDefault = false;

    @Transient
    protected Boolean isSet = false;

    public com.telsaria.cuba.core.entity.AbstractSearchFolder getFolder() {
        return folder;
    }

    public void setFolder(com.telsaria.cuba.core.entity.AbstractSearchFolder folder) {
        this.folder = folder;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Boolean getApplyDefault() {
        return applyDefault;
    }

    public void setApplyDefault(Boolean applyDefault) {
        this.applyDefault = applyDefault;
    }

    public Boolean getIsSet() {
        return isSet;
    }

    public void setIsSet(Boolean isSet) {
        this.isSet = isSet;
    }
}
