/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$AttachmentType")
@Table(name = "WF_ATTACHMENTTYPE")
@NamePattern("%s|name")
public class AttachmentType extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 500)
    protected String name;

    @Column(name = "CODE", length = 200)
    protected String code;

    @Column(name = "COMMENT", length = 1000)
    protected String comment;

    @Column(name = "IS_DEFAULT")
    protected Boolean isDefault;

    @Column(name = "IS_SYSTEM")
    protected Boolean isSystem;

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

    public String getComment() {
        return _persistence_get_comment();
    }

    public void setComment(String comment) {
        String __prev = this.comment;
        _persistence_set_comment(comment);
        if (!InstanceUtils.propertyValueEquals(__prev, comment)) {
            propertyChanged("comment", __prev, comment);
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

    public Boolean getIsSystem() {
        return _persistence_get_isSystem();
    }

    public void setIsSystem(Boolean isSystem) {
        Boolean __prev = this.isSystem;
        _persistence_set_isSystem(isSystem);
        if (!InstanceUtils.propertyValueEquals(__prev, isSystem)) {
            propertyChanged("isSystem", __prev, isSystem);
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

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return this.comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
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

    protected Boolean _persistence_get_isSystem() {
        _persistence_checkFetched("isSystem");
        return this.isSystem;
    }

    protected void _persistence_set_isSystem(Boolean isSystem) {
        _persistence_checkFetchedForSet("isSystem");
        _persistence_propertyChange("isSystem", this.isSystem, isSystem);
        this.isSystem = isSystem;
    }

    /** The name as shown. */
    @MetaProperty
    public String getLocName() {
        return getName();
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "code": return code;
            case "comment": return comment;
            case "isDefault": return isDefault;
            case "isSystem": return isSystem;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "code": code = (String) value; return;
            case "comment": comment = (String) value; return;
            case "isDefault": isDefault = (Boolean) value; return;
            case "isSystem": isSystem = (Boolean) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
