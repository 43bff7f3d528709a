/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@MappedSuperclass
public abstract class AbstractSearchFolder extends Folder implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "FILTER_COMPONENT_ID", length = 200)
    protected String filterComponentId;

    @Lob
    @Column(name = "FILTER_XML")
    protected String filterXml;

    @Column(name = "APPLY_DEFAULT")
    protected Boolean applyDefault;

    public String getFilterComponentId() {
        return _persistence_get_filterComponentId();
    }

    public void setFilterComponentId(String filterComponentId) {
        String __prev = this.filterComponentId;
        _persistence_set_filterComponentId(filterComponentId);
        if (!InstanceUtils.propertyValueEquals(__prev, filterComponentId)) {
            propertyChanged("filterComponentId", __prev, filterComponentId);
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

    public Boolean getApplyDefault() {
        return _persistence_get_applyDefault();
    }

    public void setApplyDefault(Boolean applyDefault) {
        Boolean __prev = this.applyDefault;
        _persistence_set_applyDefault(applyDefault);
        if (!InstanceUtils.propertyValueEquals(__prev, applyDefault)) {
            propertyChanged("applyDefault", __prev, applyDefault);
        }
    }

    protected String _persistence_get_filterComponentId() {
        _persistence_checkFetched("filterComponentId");
        return this.filterComponentId;
    }

    protected void _persistence_set_filterComponentId(String filterComponentId) {
        _persistence_checkFetchedForSet("filterComponentId");
        _persistence_propertyChange("filterComponentId", this.filterComponentId, filterComponentId);
        this.filterComponentId = filterComponentId;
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

    protected Boolean _persistence_get_applyDefault() {
        _persistence_checkFetched("applyDefault");
        return this.applyDefault;
    }

    protected void _persistence_set_applyDefault(Boolean applyDefault) {
        _persistence_checkFetchedForSet("applyDefault");
        _persistence_propertyChange("applyDefault", this.applyDefault, applyDefault);
        this.applyDefault = applyDefault;
    }

    /** Copies the folder's settings from another folder. */
    public void copyFrom(AbstractSearchFolder srcFolder) {
        setName(srcFolder.getName());
        setParent(srcFolder.getParent());
        setSortOrder(srcFolder.getSortOrder());
        setTabName(srcFolder.getTabName());
        setItemStyle(srcFolder.getItemStyle());
        setFilterComponentId(srcFolder.getFilterComponentId());
        setFilterXml(srcFolder.getFilterXml());
        setApplyDefault(srcFolder.getApplyDefault());
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "filterComponentId": return filterComponentId;
            case "filterXml": return filterXml;
            case "applyDefault": return applyDefault;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "filterComponentId": filterComponentId = (String) value; return;
            case "filterXml": filterXml = (String) value; return;
            case "applyDefault": applyDefault = (Boolean) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The folder's name as shown: the main message pack's text for the name, or the name itself. */
    @MetaProperty
    public String getLocName() {
        String name = getName();
        if (name == null) {
            return null;
        }
        String caption = com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.class).getMainMessage(name);
        return caption == null ? name : caption;
    }
}
