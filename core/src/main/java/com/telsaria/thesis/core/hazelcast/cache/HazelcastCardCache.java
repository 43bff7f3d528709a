/*
 * Counts cached card entities in the shared Hazelcast map by running aggregators on the map
 * itself, so entries are not copied to the caller. count joins all given predicates with a logical
 * AND and passes the optional amplifying predicate to an AppFolderAggregator, whose result is cast
 * to a pair of integers. batchCount runs one CounterObjectsAggregator over a list of counter
 * objects and writes the quantities it returns back into those same objects. Both reuse the parent
 * cache's instance lookup and map name.
 */
package com.telsaria.thesis.core.hazelcast.cache;

import com.google.common.base.Preconditions;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.appfolders.hazelcast.AppFolderAggregator;
import com.telsaria.thesis.core.appfolders.hazelcast.CounterObject;
import com.telsaria.thesis.core.appfolders.hazelcast.CounterObjectsAggregator;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class HazelcastCardCache extends HazelcastObjectsCache {

    public Pair<Integer, Integer> count(final Collection<Predicate> selectors, final Predicate amplifyingSelector) {
        IMap<UUID, Entity> cardsMap = getCacheInstance().getMap(getMapName());
        return countConjunction(cardsMap, selectors, amplifyingSelector);
    }

    protected Pair<Integer, Integer> countConjunction(IMap<UUID, Entity> cardsMap,
                                                      Collection<Predicate> selectors,
                                                      Predicate amplifyingSelector) {
        // A null collection fails at once with a NullPointerException, before the map is queried.
        Preconditions.checkNotNull(selectors);

        Predicate mainPredicate = Predicates.and(selectors.toArray(new Predicate[0]));
        AppFolderAggregator aggregator = new AppFolderAggregator<>(amplifyingSelector);
        return (Pair<Integer, Integer>) cardsMap.aggregate(aggregator, mainPredicate);
    }

    public void batchCount(List<CounterObject> counterObjects) {
        // An empty list returns before any map access, so the get(0) call below always has an
        // element to read.
        if (counterObjects.isEmpty()) {
            return;
        }
        //the predicate of the first counter object is used for the whole list
        Predicate predicate = counterObjects.get(0).getAggregatorPredicate();
        IMap<UUID, Entity> cardsMap = getCacheInstance().getMap(getMapName());

        CounterObjectsAggregator aggregator = new CounterObjectsAggregator<>(counterObjects);

        List<CounterObject> result = (List<CounterObject>) cardsMap.aggregate(aggregator, predicate);
        //copy the aggregated quantities back into the given counter objects
        CounterObjectsAggregator.copyQuantity(result, counterObjects);
    }
}
