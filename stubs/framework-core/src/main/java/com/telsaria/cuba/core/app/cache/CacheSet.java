/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.util.ArrayList;
import java.util.Collection;

/** The items an objects cache holds, as a loader gives them; a loader's update changes them in place. */
public class CacheSet {

    protected final Collection<Object> items;

    public CacheSet(Collection<?> items) {
        this.items = new ArrayList<>(items);
    }

    public Collection<Object> getItems() {
        return items;
    }
}
