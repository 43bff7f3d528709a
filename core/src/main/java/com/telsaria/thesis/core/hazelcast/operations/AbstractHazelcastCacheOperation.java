/*
 * Base builder for queries on a Hazelcast-backed objects cache: callers name the cache, add
 * predicates, then call count, select or selectIds. Each terminal call looks the cache up through
 * the cache manager at that moment and runs every predicate collected so far. The predicate list
 * is instance state and is never cleared, so an instance reused for another query keeps its
 * earlier filters.
 */
package com.telsaria.thesis.core.hazelcast.operations;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.cache.ObjectsCacheInstance;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.hazelcast.cache.HazelcastObjectsCache;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public abstract class AbstractHazelcastCacheOperation<T extends Entity> {

    @Inject
    protected Metadata metadata;
    @Inject
    protected Configuration configuration;
    @Inject
    protected ObjectsCacheManagerAPI cacheManagerAPI;

    protected List<Predicate> predicates = Lists.newArrayList();

    protected String cacheName;

    public AbstractHazelcastCacheOperation<T> cacheName(String cacheName) {
        this.cacheName = cacheName;
        return this;
    }

    /**
     * A null list is ignored; otherwise its predicates are appended after those already present.
     */
    public AbstractHazelcastCacheOperation<T> withAdditionalPredicates(List<Predicate> additionalPredicates) {
        if (additionalPredicates != null)
            this.predicates.addAll(additionalPredicates);

        return this;
    }

    public int count() {
        ObjectsCacheInstance cache = cacheManagerAPI.getCacheNN(cacheName);

        // The cache must be a HazelcastObjectsCache or the cast fails; here the predicates go over
        // as an array, leaving how they combine to the cache's count method.
        return ((HazelcastObjectsCache) cache).count(predicates.toArray(new Predicate[0]));
    }

    public Collection<T> select() {
        ObjectsCacheInstance cache = cacheManagerAPI.getCacheNN(cacheName);

        // All predicates are joined with a logical and, so an entry must satisfy every one.
        return ((HazelcastObjectsCache) cache).execute(Predicates.and(predicates.toArray(new Predicate[0])));
    }

    public Collection<UUID> selectIds() {
        ObjectsCacheInstance cache = cacheManagerAPI.getCacheNN(cacheName);

        return ((HazelcastObjectsCache) cache).selectIds(Predicates.and(predicates.toArray(new Predicate[0])));
    }
}
