/*
 * Tests of ClientCache with a loader that overrides only load(key). One test shows that a key the
 * loader answers with null comes back from getOrLoad as null. The other shows that getOrLoadAll,
 * given such a loader, still returns a map with every requested key and its loaded value.
 */
package com.telsaria.thesis.gui.app.cache;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClientCacheTest {

    @Test
    void aKeyTheLoaderCannotResolveGivesNull() {
        ClientCache<String, String> cache = new ClientCache<>();
        // Both tests set the loader and then call init, in that order, before reading from the
        // cache.
        cache.setCacheLoader(new ClientCacheLoader<String, String>() {
            @Override
            public String load(String key) {
                return null;
            }
        });
        cache.init();
        assertNull(cache.getOrLoad("unknown"));
    }

    @Test
    void aLoaderWithoutBulkLoadingLoadsTheKeysOneByOne() {
        ClientCache<String, String> cache = new ClientCache<>();
        cache.setCacheLoader(new ClientCacheLoader<String, String>() {
            @Override
            public String load(String key) {
                return key.toUpperCase();
            }
        });
        cache.init();
        // Each key goes through load, and toUpperCase maps "a" to "A" and "b" to "B". The expected
        // map holds both pairs.
        assertEquals(Map.of("a", "A", "b", "B"), cache.getOrLoadAll(List.of("a", "b")));
    }
}
