/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.global.Configuration;

/** The client tiers' Configuration, with config objects kept once made. */
public interface ClientConfiguration extends Configuration {

    <T extends Config> T getConfigCached(Class<T> configInterface);
}
