/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import org.apache.commons.collections4.Predicate;

import java.util.Collection;

/** A named cache of objects that can be counted and selected in memory. */
public interface ObjectsCacheInstance {

    String getName();

    CacheStatistics getStatistics();

    /** Objects picked by the selector. */
    Collection execute(CacheSelector cacheSelector);

    /** Number of objects that all the selectors match. */
    int count(Predicate... selectors);
}
