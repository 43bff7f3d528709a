/*
 * Declares synchronizing a named client cache of UUID-keyed entities with the middleware, starting
 * from the client's cache version and returning a typed result.
 */
package com.telsaria.thesis.core.cache.hazelcast;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.global.CacheSynchronizationResult;

import java.util.UUID;

public interface ClientCacheSynchronizationService {
    String NAME = "thesis_clientCacheSynchronizationService";

    <T extends Entity<UUID>> CacheSynchronizationResult<T> synchronizeClientCacheWithMiddleware(
            String cacheName, Long cacheVersion);
}
