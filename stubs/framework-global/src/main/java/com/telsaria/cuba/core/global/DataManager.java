/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.entity.Entity;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/** Loads and stores entities; its implementation comes with the core tier. */
public interface DataManager {

    String NAME = "cuba_DataManager";

    @Nullable
    <E extends Entity> E load(LoadContext<E> context);

    <E extends Entity> List<E> loadList(LoadContext<E> context);

    /** Loads instances of the class, set up step by step. */
    default <E extends Entity> FluentLoader<E> load(Class<E> entityClass) {
        return new FluentLoader<>(this, entityClass);
    }

    long getCount(LoadContext<? extends Entity> context);

    <E extends Entity> E reload(E entity, String viewName);

    <E extends Entity> E reload(E entity, View view);

    /** Reloads as the given meta-class (the entity may be of an extended class). */
    default <E extends Entity> E reload(E entity, View view, com.telsaria.chile.core.model.MetaClass metaClass) {
        return reload(entity, view);
    }

    Set<Entity> commit(CommitContext context);

    <E extends Entity> E commit(E entity);

    <E extends Entity> E commit(E entity, @Nullable View view);

    void remove(Entity entity);

    /** Starts loading one entity by its id. */
    default <E extends Entity<K>, K> FluentLoader.ById<E, K> load(com.telsaria.cuba.core.entity.contracts.Id<E, K> entityId) {
        return new FluentLoader.ById<>(this, entityId);
    }
}
