/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity.contracts;

import com.telsaria.cuba.core.entity.Entity;

/** The id of an entity together with its class, for loading it by id. */
public final class Id<T extends Entity<K>, K> {

    private final K value;
    private final Class<T> entityClass;

    private Id(K value, Class<T> entityClass) {
        this.value = value;
        this.entityClass = entityClass;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity<K>, K> Id<T, K> of(T entity) {
        return new Id<>(entity.getId(), (Class<T>) entity.getClass());
    }

    public K getValue() {
        return value;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }
}
