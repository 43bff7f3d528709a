/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.UnavailableInSecurityConstraints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/** UUID entity with version, creation, update and soft-deletion columns. */
@MappedSuperclass
@MetaClass(name = "sys$StandardEntity")
@UnavailableInSecurityConstraints
public abstract class StandardEntity extends BaseUuidEntity implements Versioned, Creatable, Updatable, SoftDelete {

    private static final long serialVersionUID = 5642226839555253331L;

    @Version
    @Column(name = "VERSION", nullable = false)
    protected Integer version;

    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY", length = 50)
    protected String createdBy;

    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    @Column(name = "UPDATED_BY", length = 50)
    protected String updatedBy;

    @Column(name = "DELETE_TS")
    protected Date deleteTs;

    @Column(name = "DELETED_BY", length = 50)
    protected String deletedBy;

    private void changed(String name, Object old, Object value) {
        _persistence_propertyChange(name, old, value);
        if (!InstanceUtils.propertyValueEquals(old, value)) {
            propertyChanged(name, old, value);
        }
    }

    @Override
    public Integer getVersion() {
        _persistence_checkFetched("version");
        return version;
    }

    @Override
    public void setVersion(Integer version) {
        Integer old = this.version;
        this.version = version;
        changed("version", old, version);
    }

    @Override
    public Date getCreateTs() {
        _persistence_checkFetched("createTs");
        return createTs;
    }

    @Override
    public void setCreateTs(Date createTs) {
        Date old = this.createTs;
        this.createTs = createTs;
        changed("createTs", old, createTs);
    }

    @Override
    public String getCreatedBy() {
        _persistence_checkFetched("createdBy");
        return createdBy;
    }

    @Override
    public void setCreatedBy(String createdBy) {
        String old = this.createdBy;
        this.createdBy = createdBy;
        changed("createdBy", old, createdBy);
    }

    @Override
    public Date getUpdateTs() {
        _persistence_checkFetched("updateTs");
        return updateTs;
    }

    @Override
    public void setUpdateTs(Date updateTs) {
        Date old = this.updateTs;
        this.updateTs = updateTs;
        changed("updateTs", old, updateTs);
    }

    @Override
    public String getUpdatedBy() {
        _persistence_checkFetched("updatedBy");
        return updatedBy;
    }

    @Override
    public void setUpdatedBy(String updatedBy) {
        String old = this.updatedBy;
        this.updatedBy = updatedBy;
        changed("updatedBy", old, updatedBy);
    }

    @Override
    public Date getDeleteTs() {
        _persistence_checkFetched("deleteTs");
        return deleteTs;
    }

    @Override
    public void setDeleteTs(Date deleteTs) {
        Date old = this.deleteTs;
        this.deleteTs = deleteTs;
        changed("deleteTs", old, deleteTs);
    }

    @Override
    public String getDeletedBy() {
        _persistence_checkFetched("deletedBy");
        return deletedBy;
    }

    @Override
    public void setDeletedBy(String deletedBy) {
        String old = this.deletedBy;
        this.deletedBy = deletedBy;
        changed("deletedBy", old, deletedBy);
    }

    @Override
    public Boolean isDeleted() {
        return getDeleteTs() != null;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "version": return version;
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "updateTs": return updateTs;
            case "updatedBy": return updatedBy;
            case "deleteTs": return deleteTs;
            case "deletedBy": return deletedBy;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "version": version = (Integer) value; break;
            case "createTs": createTs = (Date) value; break;
            case "createdBy": createdBy = (String) value; break;
            case "updateTs": updateTs = (Date) value; break;
            case "updatedBy": updatedBy = (String) value; break;
            case "deleteTs": deleteTs = (Date) value; break;
            case "deletedBy": deletedBy = (String) value; break;
            default: super._persistence_set(attribute, value);
        }
    }
}
