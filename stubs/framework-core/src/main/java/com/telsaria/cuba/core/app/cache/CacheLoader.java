/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.util.Map;

/** Fills an objects cache: all items, or the changed ones (params "items") into a set already loaded. */
public interface CacheLoader {

    CacheSet loadData(ObjectsCache cache) throws CacheException;

    void updateData(CacheSet cacheSet, Map<String, Object> params) throws CacheException;
}
