/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** A reference to an entity instance by its id, embedded in the entity that refers to it. */
@Embeddable
@MetaClass(name = "sys$ReferenceToEntity")
public class ReferenceToEntity extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "ENTITY_ID")
    protected UUID entityId;

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID entityId) {
        UUID prev = this.entityId;
        this.entityId = entityId;
        if (!InstanceUtils.propertyValueEquals(prev, entityId)) {
            propertyChanged("entityId", prev, entityId);
        }
    }
}
