package com.telsaria.thesis.core.appfolders.hazelcast;

import com.hazelcast.nio.serialization.IdentifiedDataSerializable;

import java.util.Map;

/**
 * A card-cache predicate that runs both in memory (commons-collections) and on the Hazelcast map, where
 * it travels between nodes by the type id {@link PredicatesSerializableFactory} gives its class.
 */
public abstract class DynamicPredicate implements com.hazelcast.query.Predicate<Object, Object>,
        org.apache.commons.collections4.Predicate<Object>, IdentifiedDataSerializable {

    private static final long serialVersionUID = 1L;

    /** A new, empty instance of the same class, which {@code readData} then fills. */
    protected abstract DynamicPredicate createInstance();

    @Override
    public boolean apply(Map.Entry<Object, Object> mapEntry) {
        return evaluate(mapEntry.getValue());
    }

    @Override
    public int getFactoryId() {
        return PredicatesSerializableFactory.FACTORY_ID;
    }

    @Override
    public int getId() {
        return PredicatesSerializableFactory.getPredicateId(this);
    }
}
