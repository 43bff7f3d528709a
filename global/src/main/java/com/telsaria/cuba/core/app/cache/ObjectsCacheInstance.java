package com.telsaria.cuba.core.app.cache;

import com.telsaria.bali.datastruct.Pair;

import java.util.Collection;

import org.apache.commons.collections4.Predicate;

/**
 * For internal use
 */
public interface ObjectsCacheInstance {
    /**
     * Name under which this cache instance is known; the other members of this interface work on
     * the objects it holds.
     */
    String getName();

    CacheStatistics getStatistics();

    /**
     * Returns the objects the selector picks; the collection is raw, so callers cast the elements
     * themselves.
     */
    Collection execute(CacheSelector selector);

    /**
     * Counts enabled objects matching given predicates
     * @param predicates	Predicates
     * @return				Count
     */
    int count(Predicate... predicates);

    /**
     * Counts enabled objects in both model and extended model that match given predicates
     * @param allPredicates	All predicates
     * @param modelPredicate	Model predicate
     * @return					A pair of total object count and model object count
     */
    Pair<Integer, Integer> count(Collection<Predicate> allPredicates, Predicate modelPredicate);
}
