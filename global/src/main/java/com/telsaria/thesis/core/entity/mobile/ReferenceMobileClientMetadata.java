/*
 * Stores the name of an entity type in entityName and exposes a readable display name for it.
 * getName resolves that stored name against the application metadata on each call and returns the
 * entity's localized caption, or the raw name when it cannot be resolved. The name pattern shows
 * this property, and the bean named in @Listeners receives the entity's lifecycle events.
 */
package com.telsaria.thesis.core.entity.mobile;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.BaseCreatableUuidEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Table(name = "TS_MOB_CLIENT_REF_METADATA")
@Entity(name = "ts$ReferenceMobileClientMetadata")
@NamePattern("%s|name")
@Listeners("thesis_referenceMobileClientMetadataListener")
public class ReferenceMobileClientMetadata extends BaseCreatableUuidEntity {

    static final long serialVersionUID = 5345568005448634754L;

    @Column(name = "ENTITY_NAME")
    protected String entityName;

    public String getEntityName() {
        return entityName;
    }

    /**
     * Returns this so the setter can be chained right after creation.
     */
    public ReferenceMobileClientMetadata setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    @MetaProperty
    public String getName() {
        // entityName is resolved on every call; an unset or unregistered name is shown as is.
        MetaClass metaClass = entityName != null ? AppBeans.get(Metadata.class).getClass(entityName) : null;
        if (metaClass == null) {
            return entityName;
        }
        // For a registered class, the display name is the localized caption from the messages
        // tools rather than the stored entity name.
        return AppBeans.get(Messages.class).getTools().getEntityCaption(metaClass);
    }
}
