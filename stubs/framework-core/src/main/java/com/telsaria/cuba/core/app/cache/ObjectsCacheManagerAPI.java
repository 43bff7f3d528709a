/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import javax.annotation.Nullable;

/** The registry of the objects caches and their controllers, by cache name. */
public interface ObjectsCacheManagerAPI {

    String NAME = "cuba_ObjectsCacheManager";

    @Nullable
    ObjectsCacheInstance getCache(String name);

    /** The cache by name; an error where there is none. */
    ObjectsCacheInstance getCacheNN(String name);

    @Nullable
    ObjectsCacheController getController(String cacheName);

    void registerCache(ObjectsCacheInstance cache);

    void registerController(ObjectsCacheController controller);
}
