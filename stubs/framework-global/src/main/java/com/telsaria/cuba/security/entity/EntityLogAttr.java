/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@MetaClass(name = "sec$EntityLogAttr")
public class EntityLogAttr extends AbstractNotPersistentEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Transient
    @MetaProperty
    protected EntityLogItem logItem;

    @Transient
    @MetaProperty
    protected String name;

    @Transient
    @MetaProperty
    protected String value;

    @Transient
    @MetaProperty
    protected String valueId;

    @Transient
    @MetaProperty
    protected String messagesPack;

    public EntityLogItem getLogItem() {
        return logItem;
    }

    public void setLogItem(EntityLogItem logItem) {
        this.logItem = logItem;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String __prev = this.name;
        this.name = name;
        if (!InstanceUtils.propertyValueEquals(__prev, name)) {
            propertyChanged("name", __prev, name);
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String __prev = this.value;
        this.value = value;
        if (!InstanceUtils.propertyValueEquals(__prev, value)) {
            propertyChanged("value", __prev, value);
        }
    }

    public String getValueId() {
        return valueId;
    }

    /** The attribute as shown (the entity log frame's column): its property's caption, its name where none is found. */
    @MetaProperty
    public String getDisplayName() {
        com.telsaria.chile.core.model.MetaClass metaClass = logItem == null ? null : com.telsaria.cuba.core.global.AppBeans
                .get(com.telsaria.cuba.core.global.Metadata.class).getSession().getClass(logItem.getEntity());
        return metaClass == null ? name : com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.class)
                .getTools().getPropertyCaption(metaClass, name);
    }

    public String getMessagesPack() {
        return messagesPack;
    }

    public void setMessagesPack(String messagesPack) {
        String __prev = this.messagesPack;
        this.messagesPack = messagesPack;
        if (!InstanceUtils.propertyValueEquals(__prev, messagesPack)) {
            propertyChanged("messagesPack", __prev, messagesPack);
        }
    }

}
