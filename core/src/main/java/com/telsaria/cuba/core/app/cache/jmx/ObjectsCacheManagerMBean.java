/*
 * JMX management interface for the object caches: a cache count, a listing of active caches, and
 * per-cache statistics and reload operations that take a cache name.
 */
package com.telsaria.cuba.core.app.cache.jmx;

import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;

public interface ObjectsCacheManagerMBean {

    int getCacheCount();

    String printActiveCaches();

    /**
     * These annotations give the operation's argument the name cacheName in JMX clients; its
     * description is left empty.
     */
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "cacheName", description = "")
    })
    String printStatsByName(String cacheName);

    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "cacheName", description = "")
    })
    String reloadByName(String cacheName);
}
