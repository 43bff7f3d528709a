/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import javax.annotation.Nullable;

/** Configuration properties kept in the database (sys$Config). */
public interface ConfigStorageAPI {

    String NAME = "cuba_ConfigStorage";

    @Nullable
    String getDbProperty(String name);

    /** Stores the value; null removes the property. */
    void setDbProperty(String name, @Nullable String value);
}
