/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entity change logging bean; holds the logged-entity settings read so far, by entity name. */
@Component(EntityLogAPI.NAME)
public class EntityLog implements EntityLogAPI {

    protected final Map<String, Object> entitiesCache = new ConcurrentHashMap<>();

    @Override
    public void invalidateCache() {
        entitiesCache.clear();
    }
}
