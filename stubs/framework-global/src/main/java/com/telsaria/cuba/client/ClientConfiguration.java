/* Stand-in for the framework (cuba client tiers), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.global.Configuration;

/** The configuration of the client tiers; configs may be cached for the session. */
public interface ClientConfiguration extends Configuration {

    String NAME = "cuba_Configuration";

    default <T extends Config> T getConfigCached(Class<T> configInterface) {
        return getConfig(configInterface);
    }
}
