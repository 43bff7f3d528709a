/*
 * Exposes two application-level boolean flags under the addon. prefix, both false unless set,
 * which record whether the holding and request add-ons are installed.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Prefix;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;

@Prefix("addon.")
@Source(type = SourceType.APP)
public interface AddonConfig extends Config {

    @Property("addon.holdingInstalled")
    @DefaultBoolean(false)
    boolean getHoldingInstalled();
    /**
     * Setter for the same property key as the getter above.
     */
    void setHoldingInstalled(boolean holdingInstalled);

    @Property("addon.requestInstalled")
    @DefaultBoolean(false)
    boolean getRequestInstalled();
    void setRequestInstalled(boolean requestInstalled);
}
