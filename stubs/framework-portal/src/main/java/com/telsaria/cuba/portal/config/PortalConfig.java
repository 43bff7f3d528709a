/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/** Settings of the portal tier. */
@Source(type = SourceType.APP)
public interface PortalConfig extends Config {

    /** The password the portal logs in with as a trusted client of the middleware. */
    @Property("cuba.trustedClientPassword")
    String getTrustedClientPassword();

    /** The user whose session anonymous portal requests run under. */
    @Property("cuba.portal.anonymousUserLogin")
    @DefaultString("anonymous")
    String getPortalAnonymousUserLogin();
}
