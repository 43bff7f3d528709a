/*
 * Wraps an unbounded Guava LoadingCache whose misses are filled by a pluggable ClientCacheLoader.
 * It also carries the name, validator and last-invalidation timestamp that a ClientCacheManager
 * uses to find and expire the cache. init builds the Guava cache, and setName registers the
 * instance with the injected manager. A validator compares and advances timestamp before the
 * manager calls invalidate. Checked loader failures and null loads reach callers as null results,
 * not exceptions.
 */
package com.telsaria.thesis.gui.app.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class ClientCache<K,V> {
    protected LoadingCache<K,V> internalCache;

    protected String name;

    // Date of last invalidation
    protected volatile long timestamp;

    protected ClientCacheValidator cacheValidator;

    protected ClientCacheLoader<K,V> cacheLoader;

    @Inject
    protected ClientCacheManager clientCacheManager;

    @PostConstruct
    public void init() {
        // No size or expiry limits are set, so entries stay until invalidate clears them.
        // cacheLoader is read at each load, so it may be set after init but must be set before the
        // first load.
        internalCache = CacheBuilder.newBuilder().build(new CacheLoader<K,V>() {
            @Override
            public V load(K key) throws Exception {
                return cacheLoader.load(key);
            }

            @Override
            public Map<K, V> loadAll(Iterable<? extends K> keys) throws Exception {
                // Guava falls back to single loads only on its own unsupported-operation exception,
                // so the one the default loader throws is turned into it here.
                try {
                    return cacheLoader.loadAll((Iterable<K>) keys);
                } catch (UnsupportedOperationException e) {
                    return super.loadAll(keys);
                }
            }
        });
    }

    /**
     * Never triggers a load; a miss returns null.
     */
    public V get(K key) {
        return internalCache.getIfPresent(key);
    }

    /**
     * Guava rejects a null from the loader with InvalidCacheLoadException, so a loader returning
     * null yields null here and nothing is cached for the key.
     */
    public V getOrLoad(K key) {
        try {
            return internalCache.get(key);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            return null;
        }
    }

    /**
     * Bulk loads go through loadAll above. The whole result is null if loading fails, or if the
     * loaded map lacks a requested key or holds a null value.
     */
    public Map<K,V> getOrLoadAll(Iterable<K> keys) {
        try {
            return internalCache.getAll(keys);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            return null;
        }
    }

    /**
     * Leaves timestamp unchanged; the validator advances it before the manager calls this.
     */
    public void invalidate() {
        internalCache.invalidateAll();
    }

    public String getName() {
        return name;
    }

    /**
     * Registration happens here, so the manager must already be injected. A cache given a name
     * already registered is not stored.
     */
    public void setName(String name) {
        this.name = name;
        clientCacheManager.registerCache(this);
    }

    public ClientCacheValidator getCacheValidator() {
        return cacheValidator;
    }

    public void setCacheValidator(ClientCacheValidator cacheValidator) {
        this.cacheValidator = cacheValidator;
    }

    public ClientCacheLoader<K, V> getCacheLoader() {
        return cacheLoader;
    }

    public void setCacheLoader(ClientCacheLoader<K, V> cacheLoader) {
        this.cacheLoader = cacheLoader;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
