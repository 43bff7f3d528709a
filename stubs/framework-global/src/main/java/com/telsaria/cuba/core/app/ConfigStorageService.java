/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

/** The configuration properties kept in the database, as the clients read them. */
public interface ConfigStorageService {

    String NAME = "cuba_ConfigStorageService";

    /** The stored value of the property, or null when it is absent. */
    String getDbProperty(String name);

    /** Stores the value of the property; null removes it. */
    void setDbProperty(String name, String value);
}
