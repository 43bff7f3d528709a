/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.auth;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;

/** The web tier's authentication settings. */
@Source(type = SourceType.APP)
public interface WebAuthConfig extends Config {

    /** The password the web tier logs in with as a trusted client; the core must be given the same. */
    @Property("cuba.trustedClientPassword")
    String getTrustedClientPassword();

    /** The security scope of the web client's sessions. */
    @Property("cuba.web.securityScope")
    String getSecurityScope();
}
