/*
 * Exposes reloadCache as a JMX operation that takes the bean name of the cache to reload.
 */
package com.telsaria.thesis.web.app.cache;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Manages configuration properties on Mobile Rest")
public interface MiddlewareCacheSyncManagerMBean {

    @ManagedOperation(description = "Fully reload client cache from middleware ")
    @ManagedOperationParameters(@ManagedOperationParameter(name = "cacheBeanName", description = "Bean name of the cache to reload"))
    String reloadCache(String cacheBeanName);
}
