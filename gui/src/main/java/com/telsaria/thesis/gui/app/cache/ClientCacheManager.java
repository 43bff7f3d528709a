/*
 * Contract for a registry of named ClientCache instances and a pass that expires stale ones.
 */
package com.telsaria.thesis.gui.app.cache;

public interface ClientCacheManager {

    String NAME = "thesis_ClientCacheManager";

    <K, V> void registerCache(ClientCache<K,V> cache);

    <K, V> ClientCache<K,V> getCache(String name);

    void validateCaches();

}
