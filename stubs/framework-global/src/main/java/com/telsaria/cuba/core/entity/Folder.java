/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$Folder")
@Table(name = "SYS_FOLDER")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "FOLDER_TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@DiscriminatorValue("F")
public class Folder extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 100)
    protected String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    protected Folder parent;

    @Column(name = "SORT_ORDER")
    protected Integer sortOrder;

    @Column(name = "TAB_NAME", length = 100)
    protected String tabName;

    @Column(name = "ITEM_STYLE", length = 50)
    protected String itemStyle;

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

    public Folder getParent() {
        return _persistence_get_parent();
    }

    public void setParent(Folder parent) {
        Folder __prev = this.parent;
        _persistence_set_parent(parent);
        if (!InstanceUtils.propertyValueEquals(__prev, parent)) {
            propertyChanged("parent", __prev, parent);
        }
    }

    public Integer getSortOrder() {
        return _persistence_get_sortOrder();
    }

    public void setSortOrder(Integer sortOrder) {
        Integer __prev = this.sortOrder;
        _persistence_set_sortOrder(sortOrder);
        if (!InstanceUtils.propertyValueEquals(__prev, sortOrder)) {
            propertyChanged("sortOrder", __prev, sortOrder);
        }
    }

    public String getTabName() {
        return _persistence_get_tabName();
    }

    public void setTabName(String tabName) {
        String __prev = this.tabName;
        _persistence_set_tabName(tabName);
        if (!InstanceUtils.propertyValueEquals(__prev, tabName)) {
            propertyChanged("tabName", __prev, tabName);
        }
    }

    public String getItemStyle() {
        return _persistence_get_itemStyle();
    }

    public void setItemStyle(String itemStyle) {
        String __prev = this.itemStyle;
        _persistence_set_itemStyle(itemStyle);
        if (!InstanceUtils.propertyValueEquals(__prev, itemStyle)) {
            propertyChanged("itemStyle", __prev, itemStyle);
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

    protected Folder _persistence_get_parent() {
        _persistence_checkFetched("parent");
        return this.parent;
    }

    protected void _persistence_set_parent(Folder parent) {
        _persistence_checkFetchedForSet("parent");
        _persistence_propertyChange("parent", this.parent, parent);
        this.parent = parent;
    }

    protected Integer _persistence_get_sortOrder() {
        _persistence_checkFetched("sortOrder");
        return this.sortOrder;
    }

    protected void _persistence_set_sortOrder(Integer sortOrder) {
        _persistence_checkFetchedForSet("sortOrder");
        _persistence_propertyChange("sortOrder", this.sortOrder, sortOrder);
        this.sortOrder = sortOrder;
    }

    protected String _persistence_get_tabName() {
        _persistence_checkFetched("tabName");
        return this.tabName;
    }

    protected void _persistence_set_tabName(String tabName) {
        _persistence_checkFetchedForSet("tabName");
        _persistence_propertyChange("tabName", this.tabName, tabName);
        this.tabName = tabName;
    }

    protected String _persistence_get_itemStyle() {
        _persistence_checkFetched("itemStyle");
        return this.itemStyle;
    }

    protected void _persistence_set_itemStyle(String itemStyle) {
        _persistence_checkFetchedForSet("itemStyle");
        _persistence_propertyChange("itemStyle", this.itemStyle, itemStyle);
        this.itemStyle = itemStyle;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "parent": return parent;
            case "sortOrder": return sortOrder;
            case "tabName": return tabName;
            case "itemStyle": return itemStyle;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "parent": parent = (Folder) value; return;
            case "sortOrder": sortOrder = (Integer) value; return;
            case "tabName": tabName = (String) value; return;
            case "itemStyle": itemStyle = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The name the folder is shown with: the main message pack's text of its name, else the name. */
    public String getCaption() {
        String name = getName();
        String caption = name == null ? null
                : com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.class).getMainMessage(name);
        return caption == null ? name : caption;
    }
}
