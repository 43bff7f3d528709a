/*
 * Spring bean that turns an entity metaclass name into a ClassCastPredicate for the class
 * getEffectiveClass returns, keeping one predicate per name in a concurrent map.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.cuba.core.global.Metadata;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import org.apache.commons.collections4.Predicate;
import org.springframework.stereotype.Component;

@Component(CardPredicateFactory.NAME)
public class CardPredicateFactory {
    public static final String NAME = "thesis_CardPredicateFactory";

    @Inject
    protected Metadata metadata;

    protected ConcurrentMap<String, Predicate> predicates = new ConcurrentHashMap<>();

    public Predicate getPredicate(String metaClassName) {
        // Check and insert are separate steps, so two threads asking for a new name at once may
        // each build one. putIfAbsent keeps the first, but the other caller still gets its own
        // instance.
        if (predicates.containsKey(metaClassName))
            return predicates.get(metaClassName);
        Class javaClass = metadata.getExtendedEntities().getEffectiveClass(metaClassName);
        Predicate predicate = new ClassCastPredicate(javaClass);
        predicates.putIfAbsent(metaClassName, predicate);
        return predicate;
    }
}
