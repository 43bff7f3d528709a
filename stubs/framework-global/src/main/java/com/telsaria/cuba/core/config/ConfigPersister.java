/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

import javax.annotation.Nullable;

/** Keeps the values of config properties; the core tier supplies one that stores them in the database. */
public interface ConfigPersister {

    @Nullable
    String getProperty(SourceType sourceType, String name);

    void setProperty(SourceType sourceType, String name, @Nullable String value);
}
