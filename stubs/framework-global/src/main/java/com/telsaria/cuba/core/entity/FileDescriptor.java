/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$FileDescriptor")
@Table(name = "SYS_FILE")
@NamePattern("%s|name")
public class FileDescriptor extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 500)
    protected String name;

    @Column(name = "EXTENSION", length = 20)
    protected String extension;

    @Column(name = "FILE_SIZE")
    protected Long size;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_DATE")
    protected Date createDate;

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

    public String getExtension() {
        return _persistence_get_extension();
    }

    public void setExtension(String extension) {
        String __prev = this.extension;
        _persistence_set_extension(extension);
        if (!InstanceUtils.propertyValueEquals(__prev, extension)) {
            propertyChanged("extension", __prev, extension);
        }
    }

    public Long getSize() {
        return _persistence_get_size();
    }

    public void setSize(Long size) {
        Long __prev = this.size;
        _persistence_set_size(size);
        if (!InstanceUtils.propertyValueEquals(__prev, size)) {
            propertyChanged("size", __prev, size);
        }
    }

    public Date getCreateDate() {
        return _persistence_get_createDate();
    }

    public void setCreateDate(Date createDate) {
        Date __prev = this.createDate;
        _persistence_set_createDate(createDate);
        if (!InstanceUtils.propertyValueEquals(__prev, createDate)) {
            propertyChanged("createDate", __prev, createDate);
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

    protected String _persistence_get_extension() {
        _persistence_checkFetched("extension");
        return this.extension;
    }

    protected void _persistence_set_extension(String extension) {
        _persistence_checkFetchedForSet("extension");
        _persistence_propertyChange("extension", this.extension, extension);
        this.extension = extension;
    }

    protected Long _persistence_get_size() {
        _persistence_checkFetched("size");
        return this.size;
    }

    protected void _persistence_set_size(Long size) {
        _persistence_checkFetchedForSet("size");
        _persistence_propertyChange("size", this.size, size);
        this.size = size;
    }

    protected Date _persistence_get_createDate() {
        _persistence_checkFetched("createDate");
        return this.createDate;
    }

    protected void _persistence_set_createDate(Date createDate) {
        _persistence_checkFetchedForSet("createDate");
        _persistence_propertyChange("createDate", this.createDate, createDate);
        this.createDate = createDate;
    }


    /** The descriptor in the form a file upload URL names it: {@code id,extension,createDate millis,size}. */
    public String toUrlParam() {
        return getId() + "," + (getExtension() == null ? "" : getExtension()) + ","
                + (getCreateDate() == null ? "" : String.valueOf(getCreateDate().getTime())) + ","
                + (getSize() == null ? "" : String.valueOf(getSize()));
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "extension": return extension;
            case "size": return size;
            case "createDate": return createDate;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "extension": extension = (String) value; return;
            case "size": size = (Long) value; return;
            case "createDate": createDate = (Date) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
