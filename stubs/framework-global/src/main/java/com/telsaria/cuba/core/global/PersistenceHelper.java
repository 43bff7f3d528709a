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

    /**
     * Whether the property was loaded: it is in the fetch group the instance was loaded with, and it is no lazy
     * reference or collection left unread (an uninstantiated EclipseLink value holder or indirect collection).
     */
    public static boolean isLoaded(Object entity, String property) {
        if (entity instanceof FetchGroupTracker && !((FetchGroupTracker) entity)._persistence_isAttributeFetched(property)) {
            return false;
        }
        for (Class<?> c = entity == null ? null : entity.getClass(); c != null; c = c.getSuperclass()) {
            for (String name : new String[]{"_persistence_" + property + "_vh", property}) {
                try {
                    java.lang.reflect.Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    if (value instanceof org.eclipse.persistence.indirection.ValueHolderInterface
                            && !((org.eclipse.persistence.indirection.ValueHolderInterface) value).isInstantiated()
                            || value instanceof org.eclipse.persistence.indirection.IndirectContainer
                            && !((org.eclipse.persistence.indirection.IndirectContainer) value).isInstantiated()) {
                        return false;
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // not a field of this class
                }
            }
        }
        return true;
    }

    /** Whether the entity is soft-deleted (marked deleted, not removed). */
    public static boolean isDeleted(Object entity) {
        return entity instanceof com.telsaria.cuba.core.entity.SoftDelete
                && Boolean.TRUE.equals(((com.telsaria.cuba.core.entity.SoftDelete) entity).isDeleted());
    }

    /** Whether entities of the class are soft-deleted rather than removed. */
    public static boolean isSoftDeleted(Class<?> entityClass) {
        return com.telsaria.cuba.core.entity.SoftDelete.class.isAssignableFrom(entityClass);
    }

    /** Makes a new-looking instance stand for a stored one: not new, detached. */
    public static void makeDetached(BaseGenericIdEntity entity) {
        entity.setNew(false);
        entity.setDetached(true);
    }

    /**
     * Makes an instance a patch of the stored one: detached, with only its non-null attributes counted as loaded,
     * so a merge writes those and leaves the others as stored.
     */
    public static void makePatch(BaseGenericIdEntity entity) {
        makeDetached(entity);
        org.eclipse.persistence.queries.FetchGroup fetchGroup = new org.eclipse.persistence.queries.FetchGroup();
        for (com.telsaria.chile.core.model.MetaProperty property : entity.getMetaClass().getProperties()) {
            if (entity.getValue(property.getName()) != null) {
                fetchGroup.addAttribute(property.getName());
            }
        }
        entity._persistence_setFetchGroup(fetchGroup);
    }
}
