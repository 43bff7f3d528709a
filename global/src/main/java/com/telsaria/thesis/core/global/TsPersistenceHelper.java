/*
 * Static helpers for working with entities whose attributes may be only partly loaded. They check
 * whether properties can be read, read them only when possible, and run code with fetch groups
 * switched off across a whole entity graph. They also null out references from new entities to
 * soft-deleted ones.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.global.PersistenceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;

public class TsPersistenceHelper {

    public static boolean isPropertyAccessible(Entity entity, String property) {
        // New or managed entities count as fully readable; only detached ones are checked property
        // by property.
        return PersistenceHelper.isNew(entity) || PersistenceHelper.isManaged(entity) || PersistenceHelper.isLoaded(entity, property);
    }

    /**
     * Every listed property must be loaded; with no properties given the result is true.
     */
    public static boolean isPropertiesAccessible(Entity entity, String ... properties) {
        if (PersistenceHelper.isNew(entity) || PersistenceHelper.isManaged(entity)) {
            return true;
        }

        for (String property : properties) {
            if (!PersistenceHelper.isLoaded(entity, property)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns property value from entity if it is accessible.
     */
    @Nullable
    public static <T> T getIfAccessible(Entity entity, String property) {
        // Unchecked cast to the caller's type. A null result can mean either an inaccessible
        // property or a real null value.
        return isPropertyAccessible(entity, property) ? (T) entity.getValue(property) : null;
    }

    /**
     * Clears the fetch group of every tracked entity reachable from the given one, runs the
     * supplier, and restores each group in the finally block, even if the supplier throws.
     */
    public static <T> T withoutFetchGroups(Entity entity, Supplier<T> supplier) {
        Map<FetchGroupTracker, FetchGroup> fetchGroups = collectFetchGroups(entity);
        fetchGroups.forEach((e, gr) -> e._persistence_setFetchGroup(null));
        try {
            return supplier.get();
        } finally {
            fetchGroups.forEach(FetchGroupTracker::_persistence_setFetchGroup);
        }
    }

    protected static Map<FetchGroupTracker, FetchGroup> collectFetchGroups(Entity entity) {
        HashMap<FetchGroupTracker, FetchGroup> result = new HashMap<>();
        collectFetchGroups(entity, result);
        return result;
    }

    /**
     * The map doubles as the visited set for entities that track fetch groups. Only reference
     * properties that are already loaded are followed, so the walk itself triggers no lazy
     * loading.
     */
    private static void collectFetchGroups(Entity entity, HashMap<FetchGroupTracker, FetchGroup> fetchGroups) {
        if (entity == null)
            return;

        if (fetchGroups.containsKey(entity))
            return;

        if (entity instanceof FetchGroupTracker)
            fetchGroups.put((FetchGroupTracker) entity, ((FetchGroupTracker) entity)._persistence_getFetchGroup());

        for (MetaProperty property : entity.getMetaClass().getProperties()) {
            if (property.getRange().isClass() && PersistenceHelper.isLoaded(entity, property.getName())) {
                Object value = entity.getValue(property.getName());
                // Collection-valued references are walked element by element; each element is cast
                // to Entity.
                if (value instanceof Collection) {
                    ((Collection) value).forEach(v -> collectFetchGroups((Entity) v, fetchGroups));
                } else {
                    collectFetchGroups((Entity) value, fetchGroups);
                }
            }
        }
    }

    public static void cleanRemovedReferencesFromNewEntity(Entity<?> entity) {
        cleanRemovedReferencesFromNewEntity(entity, new HashSet<>());
    }

    /**
     * Visits only new entities; the visited set stops cycles between them. A reference to a
     * soft-deleted entity is set to null. A reference to another new entity is walked recursively.
     */
    protected static void cleanRemovedReferencesFromNewEntity(Entity<?> entity, Set<Entity<?>> visited) {

        if (PersistenceHelper.isNew(entity) && !visited.contains(entity)) {
            visited.add(entity);
            MetaClass metaClass = entity.getMetaClass();
            for (MetaProperty property : metaClass.getProperties()) {
                String propertyName = property.getName();
                // The accessibility check comes first so getValue is never called on an unloaded
                // attribute.
                if (isPropertyAccessible(entity, propertyName) && property.getRange().isClass()) {
                    Object value = entity.getValue(propertyName);
                    if (value instanceof SoftDelete && ((SoftDelete) value).isDeleted()) {
                        entity.setValue(propertyName, null);
                    }
                    if (value instanceof Entity && PersistenceHelper.isNew(value)) {
                        cleanRemovedReferencesFromNewEntity((Entity<?>) value, visited);
                    }
                }
            }
        }
    }
}
