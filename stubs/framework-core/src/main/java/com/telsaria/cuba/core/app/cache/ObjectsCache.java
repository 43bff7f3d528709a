/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import com.telsaria.bali.datastruct.Pair;
import org.apache.commons.collections4.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** An objects cache held in memory: a named collection of objects, replaced as a whole. */
public class ObjectsCache implements ObjectsCacheInstance {

    private final String name;
    private volatile List<Object> objects = new ArrayList<>();
    private volatile Date lastUpdateTime;

    public ObjectsCache(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CacheStatistics getStatistics() {
        CacheStatistics statistics = new CacheStatistics(this);
        statistics.setObjectsCount(objects.size());
        statistics.setLastUpdateTime(lastUpdateTime);
        return statistics;
    }

    @Override
    public Collection execute(CacheSelector cacheSelector) {
        return cacheSelector.select(new ArrayList<>(objects));
    }

    @Override
    public int count(Predicate... selectors) {
        int count = 0;
        for (Object object : objects) {
            boolean matches = true;
            for (Predicate selector : selectors) {
                if (!selector.evaluate(object)) {
                    matches = false;
                    break;
                }
            }
            if (matches)
                count++;
        }
        return count;
    }

    /** Objects matching all the predicates, and how many of them the model predicate matches too. */
    @Override
    public Pair<Integer, Integer> count(Collection<Predicate> allPredicates, Predicate modelPredicate) {
        int total = 0;
        int model = 0;
        for (Object object : objects) {
            boolean matches = true;
            for (Predicate predicate : allPredicates) {
                if (!predicate.evaluate(object)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                total++;
                if (modelPredicate == null || modelPredicate.evaluate(object))
                    model++;
            }
        }
        return new Pair<>(total, model);
    }
}
