/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

/** Entity change logging. */
public interface EntityLogAPI {

    String NAME = "cuba_EntityLog";

    /** Drops the cached logged-entity settings, so they are read again on the next change. */
    void invalidateCache();
}
