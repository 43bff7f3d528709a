package com.telsaria.thesis.gui.app.cache;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class ClientCacheTest {

    @Test
    void aKeyTheLoaderCannotResolveGivesNull() {
        ClientCache<String, String> cache = new ClientCache<>();
        cache.setCacheLoader(new ClientCacheLoader<String, String>() {
            @Override
            public String load(String key) {
                return null;
            }
        });
        cache.init();
        assertNull(cache.getOrLoad("unknown"));
    }
}
