/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.io.Serializable;
import java.util.Collection;

/** What changed in a cache on one node, for the other nodes: removed and added/updated objects. */
public class CacheUpdateMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cacheName;
    private final Collection<Object> removedItems;
    private final Collection<Object> addedItems;

    public CacheUpdateMessage(String cacheName, Collection<Object> removedItems, Collection<Object> addedItems) {
        this.cacheName = cacheName;
        this.removedItems = removedItems;
        this.addedItems = addedItems;
    }

    public String getCacheName() {
        return cacheName;
    }

    public Collection<Object> getRemovedItems() {
        return removedItems;
    }

    public Collection<Object> getAddedItems() {
        return addedItems;
    }
}
