/*
 * Persistent entity that stores, per entity name, a named block of mobile client card properties
 * as large text. It also exposes a computed, localized caption for the referenced entity.
 */
package com.telsaria.thesis.core.entity.mobile;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Table(name = "TS_MOBILE_CLIENT_CARD_METADATA")
@Entity(name = "ts$CardMobileClientMetadata")
@NamePattern("%s|name")
public class CardMobileClientMetadata extends StandardEntity {

    private static final long serialVersionUID = -1879132682569809550L;

    /**
     * Holds a metadata class name. The getLocName method resolves its metaclass by this name.
     */
    @Column(name = "ENTITY_NAME")
    protected String entityName;

    @Column(name = "NAME")
    protected String name;

    /**
     * Lob allows property text longer than an ordinary string column.
     */
    @Lob
    @Column(name = "PROPERTIES")
    protected String properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @MetaProperty
    public String getLocName() {
        Messages messages = AppBeans.get(Messages.class);
        return messages.getTools().getEntityCaption(AppBeans.get(Metadata.class).getClass(entityName));
    }

}
