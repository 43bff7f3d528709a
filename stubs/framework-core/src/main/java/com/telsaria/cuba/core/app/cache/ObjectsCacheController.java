/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.util.Map;

/** Reloads or updates the objects of a cache. */
public interface ObjectsCacheController {

    ObjectsCacheInstance getCache();

    void reloadCache();

    void updateCache(Map<String, Object> params);
}
