package com.telsaria.thesis.core.stamp;

import com.telsaria.thesis.core.app.stamp.StampConfiguration;

import java.util.Collection;

/**
 * Manages all {@link StampConfiguration}.
 */
public interface StampConfigurationRepository {

    /**
     * Spring bean name under which the implementation is registered and looked up.
     */
    String NAME = "thesis_StampConfigurationRepository";

    /**
     * Returns all configurations found in <code><b>thesis.stampConfigurationsDir</b></code> directory.
     * <p>
     * The directory consists of configurations descriptors. The descriptor file names end with <code><b>configuration.json</b></code>
     */
    Collection<StampConfiguration> getStampConfigurations();

    /**
     * Invalidates the repository. Next calls will lead to repository rebuilding.
     * **/
    void invalidate();

}
