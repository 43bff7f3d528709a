/*
 * Serializable holder for an incremental cache synchronization: ids of removed entities, entities
 * that are new or changed, and a middleware timestamp. Both lists start empty, so a fresh instance
 * describes no changes.
 */
package com.telsaria.thesis.core.global;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class CacheSynchronizationResult<E extends Entity<UUID>> implements Serializable {

    protected Long updateTsFromMiddleware;
    protected List<UUID> removedEntitiesIds = Lists.newArrayList();
    protected List<E> newAndChangedEntities = Lists.newArrayList();

    public List<UUID> getRemovedEntitiesIds() {
        return removedEntitiesIds;
    }

    public void setRemovedEntitiesIds(List<UUID> removedEntitiesIds) {
        this.removedEntitiesIds = removedEntitiesIds;
    }

    public List<E> getNewAndChangedEntities() {
        return newAndChangedEntities;
    }

    public void setNewAndChangedEntities(List<E> newAndChangedEntities) {
        this.newAndChangedEntities = newAndChangedEntities;
    }

    /**
     * Must be set before it is read. The Long field starts null, and unboxing it into the
     * primitive return type would throw NullPointerException.
     */
    public long getUpdateTsFromMiddleware() {
        return updateTsFromMiddleware;
    }

    public void setUpdateTsFromMiddleware(long updateTsFromMiddleware) {
        this.updateTsFromMiddleware = updateTsFromMiddleware;
    }
}
