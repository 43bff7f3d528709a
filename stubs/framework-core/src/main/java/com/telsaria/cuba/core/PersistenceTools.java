/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.sys.EntityManagerImpl;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.changetracking.AttributeChangeListener;
import org.eclipse.persistence.internal.sessions.ObjectChangeSet;
import org.eclipse.persistence.internal.sessions.RepeatableWriteUnitOfWork;
import org.eclipse.persistence.internal.sessions.UnitOfWorkChangeSet;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.sessions.changesets.ChangeRecord;

import org.eclipse.persistence.mappings.DatabaseMapping;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** What changed in a managed entity, read from EclipseLink's change tracking of the woven entity. */
public class PersistenceTools {

    public static final String NAME = "cuba_PersistenceTools";

    private final Persistence persistence;

    public PersistenceTools(Persistence persistence) {
        this.persistence = persistence;
    }

    @Nullable
    private ObjectChangeSet changeSet(Object entity) {
        if (!(entity instanceof ChangeTracker))
            return null;
        Object listener = ((ChangeTracker) entity)._persistence_getPropertyChangeListener();
        if (listener instanceof AttributeChangeListener)
            return ((AttributeChangeListener) listener).getObjectChangeSet();
        // not woven: the changes the current unit of work computes for the entity against its loaded state
        if (!persistence.isInTransaction())
            return null;
        try {
            UnitOfWorkImpl uow = (UnitOfWorkImpl) persistence.getEntityManager().getDelegate()
                    .unwrap(org.eclipse.persistence.sessions.UnitOfWork.class);
            return (ObjectChangeSet) uow.getCurrentChanges().getObjectChangeSetForClone(entity);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Names of the attributes changed since the entity was loaded; of a new (not yet stored) one, those set. In its
     * before-update listeners also those whose change fired them, though a listener's query has written them since.
     */
    public Set<String> getDirtyFields(Entity entity) {
        Set<String> set = newEntityFields(entity);
        if (set != null)
            return set;
        ObjectChangeSet changeSet = changeSet(entity);
        Set<String> fields = changeSet == null ? new HashSet<>() : new HashSet<>(changeSet.getChangedAttributeNames());
        if (persistence.isInTransaction() && persistence.getEntityManager() instanceof EntityManagerImpl)
            fields.addAll(((EntityManagerImpl) persistence.getEntityManager()).getUpdatingFields(entity));
        return fields;
    }

    /** The attributes holding a value of an instance the current unit of work is to insert, or null if it is not one. */
    @Nullable
    private Set<String> newEntityFields(Entity entity) {
        if (!persistence.isInTransaction())
            return null;
        UnitOfWorkImpl uow;
        try {
            uow = (UnitOfWorkImpl) persistence.getEntityManager().getDelegate()
                    .unwrap(org.eclipse.persistence.sessions.UnitOfWork.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (uow == null || !uow.isCloneNewObject(entity) && !flushedNew(uow, entity))
            return null;
        Set<String> fields = new HashSet<>();
        for (DatabaseMapping mapping : uow.getDescriptor(entity).getMappings()) {
            Object value = mapping.getRealAttributeValueFromObject(entity, uow);
            if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty()))
                fields.add(mapping.getAttributeName());
        }
        return fields;
    }

    /** Inserted by an earlier flush of the current transaction (not committed yet). */
    private boolean flushedNew(UnitOfWorkImpl uow, Entity entity) {
        if (!(uow instanceof RepeatableWriteUnitOfWork))
            return false;
        UnitOfWorkChangeSet flushed = ((RepeatableWriteUnitOfWork) uow).getCumulativeUOWChangeSet();
        ObjectChangeSet changeSet = flushed != null ? (ObjectChangeSet) flushed.getObjectChangeSetForClone(entity) : null;
        return changeSet != null && changeSet.isNew();
    }

    public boolean isDirty(Entity entity) {
        return !getDirtyFields(entity).isEmpty();
    }

    public boolean isDirty(Entity entity, String... attributes) {
        Set<String> dirty = getDirtyFields(entity);
        for (String attribute : attributes) {
            if (dirty.contains(attribute))
                return true;
        }
        return false;
    }

    /** The value the attribute had when the entity was loaded. */
    @Nullable
    public Object getOldValue(Entity entity, String attribute) {
        ObjectChangeSet changeSet = changeSet(entity);
        if (changeSet != null) {
            ChangeRecord record = changeSet.getChangesForAttributeNamed(attribute);
            if (record instanceof org.eclipse.persistence.internal.sessions.DirectToFieldChangeRecord)
                return ((org.eclipse.persistence.internal.sessions.DirectToFieldChangeRecord) record).getOldValue();
            if (record instanceof org.eclipse.persistence.internal.sessions.ObjectReferenceChangeRecord)
                return ((org.eclipse.persistence.internal.sessions.ObjectReferenceChangeRecord) record).getOldValue();
        }
        return entity.getValue(attribute);
    }

    /** The id a reference attribute points at, without loading the referenced entity where it is not loaded. */
    public RefId getReferenceId(Object entity, String property) {
        Object value = ((Entity) entity).getValue(property);
        return new RefId(value instanceof Entity ? ((Entity) value).getId() : null);
    }

    /** The id of a reference. */
    public static class RefId {
        private final Object value;

        public RefId(@Nullable Object value) {
            this.value = value;
        }

        @Nullable
        public Object getValue() {
            return value;
        }
    }
}
