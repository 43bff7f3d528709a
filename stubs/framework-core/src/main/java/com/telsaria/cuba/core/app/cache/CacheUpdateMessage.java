/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.io.Serializable;
import java.util.Collection;

/** What changed in a cache on one node, for the other nodes: removed and added/updated objects. */
public class CacheUpdateMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cacheName;
    private final Collection<Object> itemsToRemove;
    private final Collection<Object> itemsToAdd;

    public CacheUpdateMessage(String cacheName, Collection<Object> itemsToRemove, Collection<Object> itemsToAdd) {
        this.cacheName = cacheName;
        this.itemsToRemove = itemsToRemove;
        this.itemsToAdd = itemsToAdd;
    }

    public String getCacheName() {
        return cacheName;
    }

    public Collection<Object> getItemsToRemove() {
        return itemsToRemove;
    }

    public Collection<Object> getItemsToAdd() {
        return itemsToAdd;
    }
}
