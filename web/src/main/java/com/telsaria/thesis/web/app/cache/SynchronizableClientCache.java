/*
 * Describes a cache that can be synced with the middleware cache it names, using a last-update
 * timestamp plus per-item add, replace and remove.
 */
package com.telsaria.thesis.web.app.cache;

import com.telsaria.cuba.core.entity.Entity;

import java.util.UUID;

public interface SynchronizableClientCache<I extends Entity<UUID>> {

    String getMiddlewareCacheName();

    Long getLastUpdateTs();

    void setLastUpdateTs(Long updateTs);

    void removeItem(UUID itemId);

    void addOrReplaceItem(I item);

    void clear();

}
