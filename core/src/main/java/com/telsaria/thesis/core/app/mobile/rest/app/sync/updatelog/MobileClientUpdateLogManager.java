/*
 * Keeps a mobile-client update log with one row per entity id in TS_MOB_CLIENT_ENTITY_UPD_LOG,
 * driven by the entity changes of each finishing transaction. Each changed entity is classified as
 * INSERT, DELETE or UPDATE and offered to the verifiers in order. The first verifier that accepts
 * it names the entity whose row to touch, and a related-entity verifier can name a second entity
 * to mark as updated. The row write is deferred to a new transaction that runs after commit. A
 * thread-local set stops the same entity from being scheduled twice in one transaction, and
 * registered listeners hear of every entity a verifier chose.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier.MobileClientEntityUpdateConditionVerifier;
import com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier.MobileClientEntityUpdateConditionsVerifiers;
import com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier.MobileClientHasRelatedEntityVerifier;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;
import com.telsaria.thesis.core.entity.mobile.MobileClientEntityUpdateLog;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.core.sys.ThesisEntityLifecycleListener;
import com.telsaria.thesis.core.utils.PersistenceTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import static com.telsaria.cuba.core.global.PersistenceHelper.isNew;
import static com.telsaria.thesis.core.entity.appintegration.ChangeType.DELETE;
import static com.telsaria.thesis.core.entity.appintegration.ChangeType.INSERT;
import static com.telsaria.thesis.core.entity.appintegration.ChangeType.UPDATE;
import static com.telsaria.thesis.core.sys.TransactionCallbacks.addAfterCommitCompleteCallback;

@Component(MobileClientUpdateLogManager.NAME)
public class MobileClientUpdateLogManager {
    public static final String NAME = "thesis_MobileClientUpdateLogManager";
    private static Log log = LogFactory.getLog(MobileClientUpdateLogManager.class);

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected MobileClientEntityUpdateConditionsVerifiers mobileClientEntityUpdateConditionsVerifiers;

    @Inject
    protected CardRefPropertyMobileClientUpdateLogManager cardReferencePropertyMobileClientUpdateLogManager;

    /**
     * Listeners are called in registration order, and a listener registered twice is called twice
     * because this is a plain list.
     */
    protected List<EntityUpdateLogListener> listeners = Lists.newArrayList();

    /**
     * Per-thread set of entities already scheduled for a log write in the current transaction.
     * Membership goes by the entity's equals/hashCode, and entries are cleared after the
     * transaction completes or when the deferred write runs.
     */
    protected ThreadLocal<Set<Entity>> processed = ThreadLocal.withInitial(HashSet::new);

    /**
     * Spring calls this for each ThesisBeforeTransactionCompletedEvent. Each entity the event
     * reports is checked on its own, so a failure for one does not stop the rest.
     */
    @EventListener
    public void beforeTransactionCompleted (ThesisEntityLifecycleListener.ThesisBeforeTransactionCompletedEvent event) {
        Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> updatedEntities = event.getUpdatedEntities();

        for (ThesisEntityLifecycleListener.EntityWithDirtyFields updatedEntity : updatedEntities) {
            checkIfEntityIsUpdatedForMobileClient(updatedEntity);
        }
    }

    /**
     * The property is read on every call, and any value other than "true" (case-insensitive),
     * including an absent property, turns logging off. An entity flagged both new and deleted is
     * treated as INSERT because isNew is tested first.
     */
    protected void checkIfEntityIsUpdatedForMobileClient(final ThesisEntityLifecycleListener.EntityWithDirtyFields entityWithDirtyFields) {
        //check if update is enabled
        if (!Boolean.parseBoolean(AppContext.getProperty("thesis.mobile.updateLogEnabled"))) {
            return;
        }

        Entity entity = entityWithDirtyFields.getEntity();

        if (entityWithDirtyFields.isNew()) {
            checkIfEntityIsUpdatedForMobileClient(entity, entityWithDirtyFields.getDirtyFields(), INSERT);
        } else if (entityWithDirtyFields.isDeleted()) {
            checkIfEntityIsUpdatedForMobileClient(entity, entityWithDirtyFields.getDirtyFields(), DELETE);
        } else {
            checkIfEntityIsUpdatedForMobileClient(entity, entityWithDirtyFields.getDirtyFields(), UPDATE);
        }
    }

    /**
     * Only the first verifier that accepts the entity is used, because the loop breaks after it.
     * This public overload does not read the enabled property itself. Any exception is logged and
     * swallowed, so the caller's transaction completion goes on.
     */
    public void checkIfEntityIsUpdatedForMobileClient(Entity entity,  Collection<String> dirtyFields, ChangeType entityChangeType) {
        try {
            for (MobileClientEntityUpdateConditionVerifier verifier : mobileClientEntityUpdateConditionsVerifiers.getAllVerifiers()) {
                if (!verifier.isEntityUpdatedForMobileClient(entity, dirtyFields)) {
                    continue;
                }

                // This can be a different entity from the changed one, for example the card of a
                // changed comment; null means no row is written.
                Entity entityForUpdate = verifier.getEntityForUpdate(entity);

                updateEntityForMobileClient(entity, entityForUpdate, entityChangeType);

                // The related entity is always logged as UPDATE, whatever the change type of the
                // original entity.
                if (verifier instanceof MobileClientHasRelatedEntityVerifier) {
                    Entity relatedEntityForUpdate = ((MobileClientHasRelatedEntityVerifier) verifier).getRelatedEntityForUpdate(entity);
                    updateEntityForMobileClient(entity, relatedEntityForUpdate, UPDATE);
                }

                break;
            }

            // Runs for every checked entity, even when no verifier accepted it.
            performAdditionalUpdateOperations(entity, entityChangeType);

        } catch (Exception e) {
            log.error("Error while checking entity update conditions", e);
        }
    }

    /**
     * Receives each non-null entity a verifier chose, whether or not a log write was actually
     * scheduled for it.
     */
    public interface EntityUpdateLogListener {
        void entityUpdated(Entity entity);
    }

    public void registerListener(EntityUpdateLogListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EntityUpdateLogListener listener) {
        listeners.remove(listener);
    }

    protected void updateEntityForMobileClient(Entity entity, Entity entityForUpdate, ChangeType entityChangeType) {
        if (entityForUpdate != null) {
            createUpdateOrDeleteUpdateLog(entity, entityForUpdate, entityChangeType);

            notifyListeners(entityForUpdate);
        }
    }

    protected void notifyListeners(Entity entity) {
        for (EntityUpdateLogListener listener : listeners) {
            listener.entityUpdated(entity);
        }
    }

    protected void performAdditionalUpdateOperations(final Entity entity, final ChangeType entityChangeType) {
        cardReferencePropertyMobileClientUpdateLogManager.updateReferenceCardEntities(entity, entityChangeType);
    }

    /**
     * Schedules a write only when a change type was derived and the entity is not yet in the
     * processed set. The synchronization empties that entry after commit or rollback, so the
     * thread-local set does not carry entries into the next transaction on the same thread.
     * Spring's registerSynchronization throws IllegalStateException when no synchronization is
     * active, and the caller's catch logs that.
     */
    protected void createUpdateOrDeleteUpdateLog(Entity entity, Entity entityToStoreInUpdateLog, ChangeType entityChangeType) {
        boolean isEntityToStoreInUpdateLogNew = isNew(entityToStoreInUpdateLog);
        ChangeType updateLogChangeType = getUpdateLogChangeType(entity, entityToStoreInUpdateLog, entityChangeType, isEntityToStoreInUpdateLogNew);
        // Example: two comments on the same card are saved in one transaction. Both map to the
        // card, the first schedules the write, and the second finds the card already in the set
        // and is skipped.
        if (entityToStoreInUpdateLog != null && updateLogChangeType != null && !processed.get().contains(entityToStoreInUpdateLog)) {
            processed.get().add(entityToStoreInUpdateLog);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(int status) {
                    processed.get().remove(entityToStoreInUpdateLog);
                }
            });
            // The write runs in its own new transaction after the outer commit, so it only sees
            // data that was committed.
            addAfterCommitCompleteCallback(() -> persistence.createTransaction()
                    .execute((Transaction.Runnable) em -> doCreateUpdateOrDeleteUpdateLog(entityToStoreInUpdateLog, updateLogChangeType))
            );
        }
    }

    /**
     * INSERT persists a new row without looking for an existing one. UPDATE moves UPDATE_TS
     * forward on every row for the entity id. DELETE removes every row for that id.
     */
    protected void doCreateUpdateOrDeleteUpdateLog(Entity entityToStoreInUpdateLog, ChangeType updateLogChangeType) {
        if (entityToStoreInUpdateLog == null) {
            return;
        }
        // Removing the entry here lets the same entity be scheduled again by a later change on
        // this thread.
        processed.get().remove(entityToStoreInUpdateLog);
        EntityManager em = persistence.getEntityManager();
        DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
        if (updateLogChangeType == INSERT) {
            MobileClientEntityUpdateLog log = createMobileClientEntityUpdateLog(entityToStoreInUpdateLog);
            em.persist(log);
        }

        if (updateLogChangeType == UPDATE) {
            int count = em.createNativeQuery("update TS_MOB_CLIENT_ENTITY_UPD_LOG set UPDATE_TS = ? where ENTITY_ID = ?")
                    .setParameter(1, timeSource.currentTimestamp())
                    .setParameter(2, dbTypeConverter.getSqlObject(entityToStoreInUpdateLog.getId()))
                    .executeUpdate();
            // If no row existed, for example because it was removed in the meantime, the UPDATE
            // turns into a new row.
            if (count <= 0) {
                MobileClientEntityUpdateLog log = createMobileClientEntityUpdateLog(entityToStoreInUpdateLog);
                em.persist(log);
            }
        }

        if (updateLogChangeType == DELETE) {
            em.createNativeQuery("delete from TS_MOB_CLIENT_ENTITY_UPD_LOG where ENTITY_ID = ?")
                    .setParameter(1, dbTypeConverter.getSqlObject(entityToStoreInUpdateLog.getId()))
                    .executeUpdate();
        }
    }

    /**
     * If the logged entity differs from the changed one (a parent such as a card), a new parent
     * gives null and an existing one gives UPDATE. If they are the same, INSERT stays INSERT.
     * Otherwise the existing row decides: DELETE only when a row exists, and UPDATE when one
     * exists or INSERT when none does. Example: a comment is added to an existing card, so entity
     * and card differ and the card is not new, which gives UPDATE.
     */
    @SuppressWarnings({"unchecked"})
    protected ChangeType getUpdateLogChangeType(Entity entity, Entity modifyEntity, ChangeType entityChangeType, boolean isEntityToStoreInUpdateLogNew) {
        if ((entity == null) || (modifyEntity == null)) {
            return null;
        }

        ChangeType updateLogChangeType = null;

        if (!entity.equals(modifyEntity)) {
            if (isEntityToStoreInUpdateLogNew) {
                return null;
            } else {
                updateLogChangeType = UPDATE;
            }
        } else {

            if (entityChangeType == INSERT) {
                updateLogChangeType = INSERT;
            } else {

                EntityManager em = persistence.getEntityManager();
                DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();

                // Runs inside the still-open transaction. getFirstResult gives the first matching
                // id, or null when the entity has no row.
                Object mobileClientEntityUpdateLogId = em.createNativeQuery("select id from TS_MOB_CLIENT_ENTITY_UPD_LOG " +
                        "   where ENTITY_ID = ?")
                        .setParameter(1, dbTypeConverter.getSqlObject(modifyEntity.getId()))
                        .getFirstResult();

                if (entityChangeType == DELETE) {
                    updateLogChangeType = mobileClientEntityUpdateLogId != null ? DELETE : null;
                }

                if (entityChangeType == UPDATE) {
                    updateLogChangeType = mobileClientEntityUpdateLogId != null ? UPDATE : INSERT;
                }
            }
        }

        return updateLogChangeType;
    }

    /**
     * The row is built but not saved. The cast assumes the entity id is a UUID and throws
     * ClassCastException for any other id type.
     */
    protected MobileClientEntityUpdateLog createMobileClientEntityUpdateLog(Entity entity) {
        MobileClientEntityUpdateLog mobileClientEntityUpdateLog = metadata.create(MobileClientEntityUpdateLog.class);
        mobileClientEntityUpdateLog.setUpdateTs(timeSource.currentTimestamp());
        mobileClientEntityUpdateLog.setEntityId((UUID) entity.getId());
        mobileClientEntityUpdateLog.setEntityName(getEntityName(entity.getClass()));

        return mobileClientEntityUpdateLog;
    }

    /**
     * Uses the meta class returned by ExtendedEntitiesUtils.getCurrentOrOriginal, and gives an
     * empty name when none is found.
     */
    public static String getEntityName(Class clazz) {
        MetaClass metaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(clazz);
        return metaClass != null ? metaClass.getName() : "";
    }
}
