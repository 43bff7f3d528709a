/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.entity.BaseGenericIdEntity;

import org.eclipse.persistence.queries.FetchGroupTracker;

/** The persistence state of entity instances. */
public final class PersistenceHelper {

    private PersistenceHelper() {
    }

    /** Not stored yet (a non-persistent object counts as new). */
    public static boolean isNew(Object entity) {
        if (entity instanceof BaseGenericIdEntity) {
            return ((BaseGenericIdEntity<?>) entity).isNew();
        }
        return true;
    }

    /** Attached to a persistence context (neither new nor detached). */
    public static boolean isManaged(Object entity) {
        if (entity instanceof BaseGenericIdEntity) {
            BaseGenericIdEntity<?> e = (BaseGenericIdEntity<?>) entity;
            return !e.isNew() && !e.isDetached();
        }
        return false;
    }

    public static boolean isDetached(Object entity) {
        return entity instanceof BaseGenericIdEntity && ((BaseGenericIdEntity<?>) entity).isDetached();
    }

    /** Whether the property was loaded (is in the fetch group the instance was loaded with). */
    public static boolean isLoaded(Object entity, String property) {
        if (entity instanceof FetchGroupTracker) {
            return ((FetchGroupTracker) entity)._persistence_isAttributeFetched(property);
        }
        return true;
    }
}
