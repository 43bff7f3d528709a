/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.ConfigurationImpl;

/**
 * The Configuration bean of a client tier (declared as "cuba_Configuration" in the tier's spring.xml in place
 * of the global one); its config objects are kept once made, so the cached form is the same object.
 */
public class ClientConfigurationImpl extends ConfigurationImpl implements ClientConfiguration {

    @Override
    public <T extends Config> T getConfigCached(Class<T> configInterface) {
        return getConfig(configInterface);
    }
}
