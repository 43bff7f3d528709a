/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** {@link ObjectsCacheManagerAPI} by maps of the caches that register themselves. */
@org.springframework.stereotype.Component(ObjectsCacheManagerAPI.NAME)
public class ObjectsCacheManager implements ObjectsCacheManagerAPI {

    private final Map<String, ObjectsCacheInstance> caches = new ConcurrentHashMap<>();
    private final Map<String, ObjectsCacheController> controllers = new ConcurrentHashMap<>();

    @Override
    public ObjectsCacheInstance getCache(String name) {
        return caches.get(name);
    }

    @Override
    public ObjectsCacheInstance getCacheNN(String name) {
        ObjectsCacheInstance cache = caches.get(name);
        if (cache == null)
            throw new IllegalStateException("Cache not found: " + name);
        return cache;
    }

    @Override
    public ObjectsCacheController getController(String cacheName) {
        return controllers.get(cacheName);
    }

    @Override
    public void registerCache(ObjectsCacheInstance cache) {
        caches.put(cache.getName(), cache);
    }

    @Override
    public void registerController(ObjectsCacheController controller) {
        controllers.put(controller.getCache().getName(), controller);
    }
}
