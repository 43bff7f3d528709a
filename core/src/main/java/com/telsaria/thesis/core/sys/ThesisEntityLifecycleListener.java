/*
 * Collects the entities each transaction inserts, updates or leaves dirty, and publishes them as
 * application events before commit and after completion. EclipseLink insert and update hooks and
 * the before-commit hook all feed storeUpdatedEntity, which keeps one changes holder per
 * transaction, bound to the transaction under a fixed resource key. The before event is published
 * from beforeCommit, and the after event from a synchronization registered when the holder is
 * created. A per-thread flag keeps a listener's own nested commit from publishing these events
 * again.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Creatable;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Events;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.listener.BeforeCommitTransactionListener;
import com.telsaria.cuba.core.sys.persistence.EclipseLinkDescriptorEventListener;
import com.telsaria.thesis.core.global.ThreadLocalStorage;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.transaction.support.ResourceHolderSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ThesisEntityLifecycleListener extends EclipseLinkDescriptorEventListener implements BeforeCommitTransactionListener {

    @Inject
    protected Events events;

    /**
     * Per-thread guard read by both fire methods; it is TRUE only while an event is being
     * published on this thread.
     */
    protected static final ThreadLocalStorage<Boolean> POST_TRANSACTION_EXECUTION_FLAG = new ThreadLocalStorage<>();
    protected static final Logger log = LoggerFactory.getLogger(ThesisEntityLifecycleListener.class);

    @Override
    public void prePersist(DescriptorEvent event) {
        if (event.getSource() instanceof Creatable) {
            Creatable entity = (Creatable) event.getSource();
            // Captured before the superclass handles the event, because that call may assign a new
            // createTs.
            Date originalCreateTs = entity.getCreateTs();
            super.prePersist(event);
            // card attachments keep the creation timestamp they already had
            if (originalCreateTs != null && entity instanceof CardAttachment) {
                entity.setCreateTs(originalCreateTs);
            }
        } else {
            super.prePersist(event);
        }
    }

    @Override
    public void postInsert(DescriptorEvent event) {
        super.postInsert(event);

        // Only Entity sources are recorded; other descriptor sources pass through the superclass
        // alone.
        if (event.getSource() instanceof Entity) {
            storeUpdatedEntity((Entity) event.getSource());
        }
    }

    @Override
    public void postUpdate(DescriptorEvent event) {
        super.postUpdate(event);

        if (event.getSource() instanceof Entity) {
            storeUpdatedEntity((Entity) event.getSource());
        }
    }

    /**
     * The first call in a transaction creates and binds the holder, and later calls in that
     * transaction find it under the same key and add to it.
     */
    public void storeUpdatedEntity(Entity<?> updatedEntity) {
        ThesisEntitiesChangesHolder holder = (ThesisEntitiesChangesHolder) TransactionSynchronizationManager.getResource("thesis-EntityChangesHolder");
        if (holder == null) {
            holder = createEntitiesChangesHolder();
        }
        holder.addEntityToUpdates(updatedEntity);
        log.trace("{} Saved entity updates: {}", holder, updatedEntity);
    }

    protected ThesisEntitiesChangesHolder createEntitiesChangesHolder() {
        ThesisEntitiesChangesHolder holder = new ThesisEntitiesChangesHolder();
        // Binding under the shared key is what lets storeUpdatedEntity and beforeCommit find this
        // holder later in the same transaction.
        TransactionSynchronizationManager.bindResource("thesis-EntityChangesHolder", holder);
        holder.setSynchronizedWithTransaction(true);
        // Registered once per holder, so each transaction gets exactly one after-completion event.
        TransactionSynchronizationManager.registerSynchronization(
                new ResourceHolderSynchronization(holder, "thesis-EntityChangesHolder") {
                    @Override
                    public void afterCompletion(int status) {
                        log.trace("Transaction completed with changed events: {}", holder.getEntitiesChanges());
                        // Runs before the superclass completion handling, so the holder's changes
                        // are read before that handling runs on the holder.
                        fireAfterTransactionCompletedEvent(holder.getEntitiesChanges());
                        super.afterCompletion(status);
                    }

                    // Returning false makes Spring release the holder in afterCompletion rather
                    // than in beforeCompletion.
                    @Override
                    protected boolean shouldReleaseBeforeCompletion() {
                        return false;
                    }
                }
        );
        log.trace("Created {}", holder);
        return holder;
    }

    protected void fireBeforeTransactionCompletedEvent(Collection<EntityWithDirtyFields> entitiesChanges) {
        // do not allow nested commits
        if (Boolean.TRUE.equals(POST_TRANSACTION_EXECUTION_FLAG.get())) {
            return;
        }
        // The flag is set only for the duration of the publish call, so later, separate
        // transactions on this thread fire normally.
        POST_TRANSACTION_EXECUTION_FLAG.with(true, () -> {
            events.publish(new ThesisBeforeTransactionCompletedEvent(entitiesChanges));
        });
    }

    protected void fireAfterTransactionCompletedEvent(Collection<EntityWithDirtyFields> entitiesChanges) {
        // do not allow nested commits
        if (Boolean.TRUE.equals(POST_TRANSACTION_EXECUTION_FLAG.get())) {
            return;
        }
        POST_TRANSACTION_EXECUTION_FLAG.with(true, () -> {
            events.publish(new ThesisAfterTransactionCompletedEvent(entitiesChanges));
        });
    }

    @Override
    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {
        // Dirty managed entities are recorded here too, so changes not yet flushed still reach the
        // before event.
        for (Entity<?> managedEntity : managedEntities) {
            if (persistence.getTools().isDirty(managedEntity)) {
                storeUpdatedEntity(managedEntity);
            }
        }

        ThesisEntitiesChangesHolder holder = (ThesisEntitiesChangesHolder) TransactionSynchronizationManager.getResource("thesis-EntityChangesHolder");
        // A transaction that stored no entity has no holder and publishes no before event.
        if (holder != null) {
            fireBeforeTransactionCompletedEvent(holder.getEntitiesChanges());
        }
    }

    /**
     * Entity containing list of dirty fields.
     */
    public static class EntityWithDirtyFields {
        /**
         * Holds the entity together with the set of field names that were dirty when this wrapper
         * was created.
         */
        public final Entity<?> entity;
        public final Set<String> dirtyFields;

        public EntityWithDirtyFields(Entity<?> entity) {
            this.entity = entity;
            // Dirty fields are read from the persistence tools once, at construction, and are not
            // refreshed afterwards.
            this.dirtyFields = AppBeans.get(Persistence.class).getTools().getDirtyFields(entity);
        }

        /**
         * Adds the other wrapper's field names into this set in place, so the set returned by
         * getDirtyFields grows as well.
         */
        public void mergeDirtyFields(EntityWithDirtyFields newEntityWithDirtyFields) {
            dirtyFields.addAll(newEntityWithDirtyFields.dirtyFields);
        }

        public Entity<?> getEntity() {
            return entity;
        }

        public Set<String> getDirtyFields() {
            return dirtyFields;
        }

        public boolean isDeleted() {
            // True only when the entity is soft-deleted and deleteTs is among the stored dirty
            // fields, so entities that were deleted earlier don't count.
            return ((entity instanceof SoftDelete) && ((SoftDelete) entity).isDeleted()) &&
                    dirtyFields.contains("deleteTs");
        }

        public boolean isNew() {
            return PersistenceHelper.isNew(entity);
        }

        @Override
        public String toString() {
            // For example, a Contract with dirty fields name and state prints as
            // Contract:name,state.
            return entity.getClass().getSimpleName() + ":" + String.join(",", dirtyFields);
        }
    }

    /**
     * Event fires before transaction completed
     * */
    public class ThesisBeforeTransactionCompletedEvent extends ApplicationEvent {

        protected Collection<EntityWithDirtyFields> updatedEntities;

        public ThesisBeforeTransactionCompletedEvent(Collection<EntityWithDirtyFields> updatedEntities) {
            // The event source is the enclosing listener instance, which is why this class is not
            // static.
            super(ThesisEntityLifecycleListener.this);
            this.updatedEntities = updatedEntities;
        }

        public Collection<EntityWithDirtyFields> getUpdatedEntities() {
            return updatedEntities;
        }

        public void setUpdatedEntities(Collection<EntityWithDirtyFields> updatedEntities) {
            this.updatedEntities = updatedEntities;
        }
    }

    /**
     * Event fires after transaction completed
     * */
    public class ThesisAfterTransactionCompletedEvent extends ApplicationEvent {

        protected Collection<EntityWithDirtyFields> updatedEntities;

        public ThesisAfterTransactionCompletedEvent(Collection<EntityWithDirtyFields> updatedEntities) {
            super(ThesisEntityLifecycleListener.this);
            this.updatedEntities = updatedEntities;
        }

        public Collection<EntityWithDirtyFields> getUpdatedEntities() {
            return updatedEntities;
        }

        public void setUpdatedEntities(Collection<EntityWithDirtyFields> updatedEntities) {
            this.updatedEntities = updatedEntities;
        }

    }


}
