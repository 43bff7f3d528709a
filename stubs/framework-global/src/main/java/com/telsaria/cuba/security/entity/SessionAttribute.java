/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A session attribute an access group gives its users: a name and a value in text form of a datatype ("string", "int", "uuid", ...). */
@Entity(name = "sec$SessionAttribute")
@Table(name = "SEC_SESSION_ATTR")
public class SessionAttribute extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 50)
    protected String name;

    @Column(name = "STR_VALUE", length = 1000)
    protected String stringValue;

    @Column(name = "DATATYPE", length = 20)
    protected String datatype;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GROUP_ID")
    protected Group group;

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

    public String getDatatype() {
        return _persistence_get_datatype();
    }

    public void setDatatype(String datatype) {
        String __prev = this.datatype;
        _persistence_set_datatype(datatype);
        if (!InstanceUtils.propertyValueEquals(__prev, datatype)) {
            propertyChanged("datatype", __prev, datatype);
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

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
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

    protected String _persistence_get_datatype() {
        _persistence_checkFetched("datatype");
        return this.datatype;
    }

    protected void _persistence_set_datatype(String datatype) {
        _persistence_checkFetchedForSet("datatype");
        _persistence_propertyChange("datatype", this.datatype, datatype);
        this.datatype = datatype;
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
            case "name": return name;
            case "stringValue": return stringValue;
            case "datatype": return datatype;
            case "group": return group;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "stringValue": stringValue = (String) value; return;
            case "datatype": datatype = (String) value; return;
            case "group": group = (Group) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
