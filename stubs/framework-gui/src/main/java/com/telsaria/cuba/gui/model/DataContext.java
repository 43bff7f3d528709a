/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Set;

import javax.annotation.Nullable;

/** Tracks the entities a screen edits and commits them together. */
public interface DataContext {

    @Nullable
    <T extends Entity<K>, K> T find(Class<T> entityClass, K entityId);

    <T extends Entity> T merge(T entity);

    void remove(Entity entity);

    boolean hasChanges();

    boolean isModified(Entity entity);

    void setModified(Entity entity, boolean modified);

    Set<Entity> commit();

    void clear();
}
