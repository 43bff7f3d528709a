/* Stand-in for the framework's client tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys.cache;

import com.telsaria.cuba.core.sys.AppContext;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;

/**
 * Objects the client caches, each loaded by a caching strategy: a bean of the strategy's name that is a
 * {@link Callable} returning the object. {@link #refreshCached} reloads the object of one strategy.
 */
@org.springframework.stereotype.Component(ClientCacheManager.NAME)
public class ClientCacheManager {

    public static final String NAME = "cuba_ClientCacheManager";

    protected final Map<String, Object> cache = new ConcurrentHashMap<>();

    /** Reloads the object of the strategy (bean) of the name; a name without such a bean has nothing cached. */
    public void refreshCached(String strategyName) {
        ApplicationContext context = AppContext.getApplicationContext();
        if (context == null || !context.containsBean(strategyName)) {
            cache.remove(strategyName);
            return;
        }
        Object strategy = context.getBean(strategyName);
        if (!(strategy instanceof Callable)) {
            cache.remove(strategyName);
            return;
        }
        try {
            Object value = ((Callable<?>) strategy).call();
            if (value == null) {
                cache.remove(strategyName);
            } else {
                cache.put(strategyName, value);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to refresh cached " + strategyName, e);
        }
    }
}
