/*
 * Typed access to office-server settings read from the application property source. Each getter
 * maps to the named property and falls back to its annotated default when that property is unset.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;

@Source(type = SourceType.APP)
public interface WebOfficeConfig extends Config {

    /**
     * The feature stays off unless this property is explicitly set to true.
     */
    @Property("thesis.officeserver.enable")
    @DefaultBoolean(false)
    boolean getOfficeServerEnable();

    @Property("thesis.officeserver.url")
    @Default("http://officeserver/")
    String getOfficeServerUrl();

    @Property("thesis.officeserver.hosting")
    @Default("http://officeserver/hosting/discovery")
    String getOfficeServerHosting();

    @Property("thesis.officeserver.localPortalUrl")
    @Default("http://localhost:8080/app-portal/wopi/files/")
    String getLocalPortalUrl();
}
