/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

/** Middleware service giving the text of a resource (config directory first, then classpath). */
public interface ResourceService {

    String NAME = "cuba_ResourceService";

    String getResourceAsString(String name);
}
