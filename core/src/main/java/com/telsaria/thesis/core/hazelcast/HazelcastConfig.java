/*
 * Exposes the Hazelcast instance name as an application property, read through the platform's
 * Config interface mechanism.
 */
package com.telsaria.thesis.core.hazelcast;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/**
 * Settings of the Hazelcast instance that holds the objects caches.
 */
@Source(type = SourceType.APP)
public interface HazelcastConfig extends Config {

    /**
     * With no thesis.hazelcast.instanceName set in the application properties, the getter returns
     * "thesis".
     */
    @Property("thesis.hazelcast.instanceName")
    @DefaultString("thesis")
    String getInstanceName();
}
