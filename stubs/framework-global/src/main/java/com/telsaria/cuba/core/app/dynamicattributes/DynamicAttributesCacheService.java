/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

/** The server's cache of categories and attributes of dynamic attributes. */
public interface DynamicAttributesCacheService {

    String NAME = "cuba_DynamicAttributesCacheService";

    /** Reads the categories and attributes from the database again. */
    void loadCache();
}
