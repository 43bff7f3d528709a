/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/** Settings of the middleware. */
@Source(type = SourceType.APP)
public interface ServerConfig extends Config {

    /** Directory of the database init and update scripts. */
    @Property("cuba.dbDir")
    String getDbDir();

    @Property("cuba.jmxUserLogin")
    @DefaultString("admin")
    String getJmxUserLogin();

    @Property("cuba.anonymousLogin")
    @DefaultString("anonymous")
    String getAnonymousLogin();
}
