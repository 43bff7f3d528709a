/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity.contracts;

import com.telsaria.cuba.core.entity.Entity;

import java.io.Serializable;
import java.util.Objects;

/** The id of an entity together with the entity's class. */
public final class Id<T extends Entity<K>, K> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K value;
    private final Class<T> entityClass;

    private Id(K value, Class<T> entityClass) {
        this.value = Objects.requireNonNull(value);
        this.entityClass = Objects.requireNonNull(entityClass);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity<K>, K> Id<T, K> of(T entity) {
        return new Id<>(entity.getId(), (Class<T>) entity.getClass());
    }

    public static <T extends Entity<K>, K> Id<T, K> of(K value, Class<T> entityClass) {
        return new Id<>(value, entityClass);
    }

    public K getValue() {
        return value;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id<?, ?>) o).value) && entityClass.equals(((Id<?, ?>) o).entityClass);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return entityClass.getSimpleName() + "-" + value;
    }
}
