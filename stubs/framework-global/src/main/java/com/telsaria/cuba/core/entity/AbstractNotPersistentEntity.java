/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.cuba.core.global.UuidProvider;

import java.util.UUID;

/** Entity that lives only in memory, identified by a UUID given on creation. */
@MetaClass(name = "sys$AbstractNotPersistentEntity")
public abstract class AbstractNotPersistentEntity extends AbstractInstance implements Entity<UUID>, HasUuid {

    private static final long serialVersionUID = -2846020822531467401L;

    protected UUID id;

    protected AbstractNotPersistentEntity() {
        id = UuidProvider.createUuid();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getUuid() {
        return id;
    }

    @Override
    public void setUuid(UUID uuid) {
        this.id = uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id.equals(((AbstractNotPersistentEntity) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getName() + "-" + id;
    }
}
