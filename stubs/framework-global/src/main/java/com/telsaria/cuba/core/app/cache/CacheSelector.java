/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.io.Serializable;
import java.util.Collection;

/** Picks objects out of an objects cache. */
public interface CacheSelector extends Serializable {
    Collection select(Collection objects);
}
