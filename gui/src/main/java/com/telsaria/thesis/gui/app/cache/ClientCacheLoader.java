/*
 * Base for cache loaders: subclasses must load single keys, and bulk loading is optional.
 */
package com.telsaria.thesis.gui.app.cache;

import java.util.Map;

public abstract class ClientCacheLoader<K, V> {

    public abstract V load(K key);

    public Map<K,V> loadAll(Iterable<K> keys) {
        throw new UnsupportedOperationException();
    }
}
