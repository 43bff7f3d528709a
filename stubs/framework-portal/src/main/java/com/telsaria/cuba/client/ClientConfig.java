/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

/** Settings of the client tiers (web client, portal). */
@Source(type = SourceType.DATABASE)
public interface ClientConfig extends Config {

    /** Largest file a user may upload, in megabytes. */
    @Property("cuba.client.maxUploadSizeMb")
    @DefaultInt(20)
    int getMaxUploadSizeMb();
}
