/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.entity.Versioned;
import com.telsaria.cuba.core.global.View;

import com.telsaria.cuba.core.sys.listener.EntityListenerManager.ListenerType;
import org.eclipse.persistence.internal.sessions.ObjectChangeSet;
import org.eclipse.persistence.internal.sessions.UnitOfWorkChangeSet;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import javax.annotation.Nullable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entity manager of a {@link TransactionImpl}, over the JPA one. Views are not used to limit loading.
 * Entity listeners: before-insert on persist (the entity is managed then, not yet written), before-delete on
 * remove; on flush (explicit, before a query runs
 * and before the transaction commits) before-update for each changed entity that is not new and not being
 * soft-deleted (again for what those listeners change, also before a query one of them runs), then the changes
 * are written and the after-insert, after-update and after-delete listeners run (a soft deletion counts as a delete),
 * and the changes of the entities full-text search indexes are queued (cuba_FtsSender). As the transaction ends, the
 * instances of the persistence context are detached, and not new if it committed.
 */
public class EntityManagerImpl implements EntityManager {

    private final javax.persistence.EntityManager delegate;
    private boolean softDeletion = true;

    private boolean synchronizationRegistered;
    /** Listeners of a flush are running: a flush they cause (a query) only writes, after the before-update pass. */
    private boolean inListeners;
    /** The before-update pass of the flush whose before-update listeners are running, else null. */
    private Runnable beforeUpdates;
    /** The versions the entities this transaction writes had when it read them (id -> version). */
    private final Map<Object, Integer> readVersions = new java.util.HashMap<>();
    /** The instances of the persistence context as its transaction ends: stored (if committed) and detached after it. */
    private final List<Object> leaving = new ArrayList<>();
    /** The changed attributes of the entities whose before-update listeners are running (a listener's query writes them). */
    private final Map<Object, Set<String>> updating = new IdentityHashMap<>();

    public EntityManagerImpl(javax.persistence.EntityManager delegate) {
        this.delegate = delegate;
        registerSynchronization();
    }

    /** Flushes (so the listeners run) before the transaction this manager belongs to commits. */
    private void registerSynchronization() {
        if (synchronizationRegistered || !TransactionSynchronizationManager.isSynchronizationActive())
            return;
        synchronizationRegistered = true;
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void beforeCommit(boolean readOnly) {
                if (!readOnly && delegate.isOpen()) {
                    EntityManagerImpl.this.flush();
                    fireBeforeCommit();
                }
            }

            @Override
            public void beforeCompletion() {
                UnitOfWorkImpl uow = delegate.isOpen() ? unitOfWork() : null;
                if (uow != null) {
                    leaving.addAll(uow.getCloneMapping().keySet());
                    leaving.addAll(uow.getNewObjectsCloneToOriginal().keySet());
                }
            }

            @Override
            public void afterCompletion(int status) {
                synchronizationRegistered = false;
                readVersions.clear();
                for (Object entity : leaving) {
                    if (entity instanceof BaseGenericIdEntity) {
                        if (status == STATUS_COMMITTED)
                            ((BaseGenericIdEntity<?>) entity).setNew(false);
                        ((BaseGenericIdEntity<?>) entity).setDetached(true);
                    }
                }
                leaving.clear();
            }
        });
    }

    /** The before-commit transaction listeners (beans), with the entities this manager holds. */
    private void fireBeforeCommit() {
        UnitOfWorkImpl uow = unitOfWork();
        if (uow == null || com.telsaria.cuba.core.sys.AppContext.getApplicationContext() == null)
            return;
        List<Entity> managed = new ArrayList<>();
        for (Object clone : uow.getCloneMapping().keySet()) {
            if (clone instanceof Entity)
                managed.add((Entity) clone);
        }
        for (com.telsaria.cuba.core.listener.BeforeCommitTransactionListener listener : com.telsaria.cuba.core.global.AppBeans
                .getAll(com.telsaria.cuba.core.listener.BeforeCommitTransactionListener.class).values()) {
            listener.beforeCommit(this, managed);
        }
    }

    @Nullable
    private UnitOfWorkImpl unitOfWork() {
        try {
            return (UnitOfWorkImpl) delegate.unwrap(org.eclipse.persistence.sessions.UnitOfWork.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Flushes when there is something to write; queries call it before they run. Changes that cannot be written yet
     * (a new instance refers to another that is not persisted yet) are left for a later flush or the commit: then it
     * returns false, and the query runs without them.
     */
    boolean flushIfChanged() {
        UnitOfWorkImpl uow = unitOfWork();
        if (uow != null && (uow.hasChanges() || uow.hasDeletedObjects())) {
            try {
                uow.getCurrentChanges();
            } catch (IllegalStateException e) {
                return false;
            }
            flush();
        }
        return true;
    }

    @Override
    public void persist(Entity entity) {
        registerSynchronization();
        delegate.persist(entity);
        fire(entity, com.telsaria.cuba.core.sys.listener.EntityListenerManager.ListenerType.BEFORE_INSERT);
    }

    private void fire(Entity entity, com.telsaria.cuba.core.sys.listener.EntityListenerManager.ListenerType type) {
        if (com.telsaria.cuba.core.global.AppBeans.containsBean(com.telsaria.cuba.core.sys.listener.EntityListenerManager.NAME)) {
            com.telsaria.cuba.core.sys.listener.EntityListenerManager manager =
                    com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.sys.listener.EntityListenerManager.NAME);
            manager.fireListener(entity, type, this);
        }
    }

    @Override
    public <T extends Entity> T merge(T entity) {
        registerSynchronization();
        // an instance read before this transaction wrote its row (the listeners the framework runs at the commit ran
        // at a flush before: a task whose executor follows its role) is merged onto that write
        if (entity instanceof Versioned && ((Versioned) entity).getVersion() != null
                && ((Versioned) entity).getVersion().equals(readVersions.get(entity.getId()))) {
            Object managed = delegate.find(entity.getClass(), entity.getId());
            if (managed instanceof Versioned)
                ((Versioned) entity).setVersion(((Versioned) managed).getVersion());
        }
        return delegate.merge(entity);
    }

    @Override
    public void remove(Entity entity) {
        registerSynchronization();
        Entity managed = delegate.contains(entity) ? entity : delegate.merge(entity);
        fire(managed, com.telsaria.cuba.core.sys.listener.EntityListenerManager.ListenerType.BEFORE_DELETE);
        if (softDeletion && managed instanceof SoftDelete) {
            SoftDelete softDelete = (SoftDelete) managed;
            softDelete.setDeleteTs(new Date());
            SecurityContext securityContext = AppContext.getSecurityContext();
            softDelete.setDeletedBy(securityContext != null ? securityContext.getUser() : null);
        } else {
            delegate.remove(managed);
        }
    }

    @Nullable
    @Override
    public <T> T find(Class<T> entityClass, Object id) {
        if (id == null)
            return null;
        T entity = delegate.find(entityClass, id);
        if (softDeletion && entity instanceof SoftDelete && Boolean.TRUE.equals(((SoftDelete) entity).isDeleted()))
            return null;
        return entity;
    }

    /** The stored instance with the attributes of the views read, to be used detached. */
    @Nullable
    @Override
    public <T> T find(Class<T> entityClass, Object id, View... views) {
        T entity = find(entityClass, id);
        for (View view : views)
            com.telsaria.cuba.core.global.AppBeans.get(EntityFetcher.class).fetch(entity, view,
                    Collections.newSetFromMap(new IdentityHashMap<>()));
        return entity;
    }

    @Nullable
    @Override
    public <T> T find(Class<T> entityClass, Object id, String... viewNames) {
        return find(entityClass, id);
    }

    @Override
    public <T> T getReference(Class<T> entityClass, Object id) {
        return delegate.getReference(entityClass, id);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T extends Entity> T reload(T entity, String... viewNames) {
        if (entity == null)
            return null;
        return (T) reload(entity.getClass(), entity.getId(), viewNames);
    }

    /** The stored instance with the attributes of its named views (those that exist) read, to be used detached. */
    @Nullable
    @Override
    public <T extends Entity> T reload(Class<T> entityClass, Object id, String... viewNames) {
        T entity = find(entityClass, id);
        if (entity != null) {
            com.telsaria.cuba.core.global.Metadata metadata = com.telsaria.cuba.core.global.AppBeans.get(
                    com.telsaria.cuba.core.global.Metadata.class);
            for (String viewName : viewNames) {
                if (metadata.getViewRepository().findView(metadata.getClassNN(entity.getClass()), viewName) != null)
                    com.telsaria.cuba.core.global.AppBeans.get(EntityFetcher.class).fetch(entity, viewName);
            }
        }
        return entity;
    }

    @Override
    public <T extends Entity> T reloadNN(T entity, String... viewNames) {
        T reloaded = reload(entity, viewNames);
        if (reloaded == null)
            throw new javax.persistence.EntityNotFoundException("Entity " + entity + " not found");
        return reloaded;
    }

    @Override
    public Query createQuery() {
        return new QueryImpl<>(delegate, null, false, null).beforeRun(this::flushIfChanged)
                .softDeletion(this::isSoftDeletion);
    }

    @Override
    public Query createQuery(String qlString) {
        return new QueryImpl<>(delegate, qlString, false, null).beforeRun(this::flushIfChanged)
                .softDeletion(this::isSoftDeletion);
    }

    @Override
    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        return new QueryImpl<>(delegate, qlString, false, resultClass).beforeRun(this::flushIfChanged)
                .softDeletion(this::isSoftDeletion);
    }

    @Override
    public Query createNativeQuery(String sql) {
        return new QueryImpl<>(delegate, sql, true, null).beforeRun(this::flushIfChanged);
    }

    @Override
    public <T extends Entity> TypedQuery<T> createNativeQuery(String sql, Class<T> resultClass) {
        return new QueryImpl<>(delegate, sql, true, resultClass).beforeRun(this::flushIfChanged);
    }

    @Override
    public void setSoftDeletion(boolean softDeletion) {
        this.softDeletion = softDeletion;
    }

    @Override
    public boolean isSoftDeletion() {
        return softDeletion;
    }

    @Override
    public void flush() {
        UnitOfWorkImpl uow = unitOfWork();
        if (uow == null || inListeners) {
            // a listener's query: what the listeners changed so far gets its before-update listeners, then is written
            if (beforeUpdates != null)
                beforeUpdates.run();
            delegate.flush();
            return;
        }
        Set<Object> updateFired = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Entity, ListenerType> after = new IdentityHashMap<>();
        List<Entity> order = new ArrayList<>();
        inListeners = true;
        try {
            beforeUpdates = () -> fireBeforeUpdates(uow, updateFired, after, order);
            beforeUpdates.run();
            beforeUpdates = null;
            for (Object removed : uow.getDeletedObjects().keySet()) {
                if (removed instanceof Entity) {
                    if (!after.containsKey(removed))
                        order.add((Entity) removed);
                    after.put((Entity) removed, ListenerType.AFTER_DELETE);
                }
            }
            delegate.flush();
            for (Entity entity : order)
                fire(entity, after.get(entity));
            for (Entity entity : order)
                enqueueFts(entity, after.get(entity));
        } finally {
            inListeners = false;
            beforeUpdates = null;
        }
    }

    /** Before-update for each changed entity not fired yet, again for what its listeners change; notes each after-listener. */
    private void fireBeforeUpdates(UnitOfWorkImpl uow, Set<Object> updateFired, Map<Entity, ListenerType> after,
                                   List<Entity> order) {
        boolean fired = true;
        while (fired) {
            fired = false;
            UnitOfWorkChangeSet changes = (UnitOfWorkChangeSet) uow.getCurrentChanges();
            for (ObjectChangeSet change : changes.getAllChangeSets().values()) {
                Object clone = change.getUnitOfWorkClone();
                if (!(clone instanceof Entity) || uow.getDeletedObjects().containsKey(clone))
                    continue;
                Entity entity = (Entity) clone;
                if (!after.containsKey(entity) && (change.isNew() || change.hasChanges()))
                    order.add(entity);
                if (change.isNew()) {
                    after.putIfAbsent(entity, ListenerType.AFTER_INSERT);
                } else if (entity instanceof SoftDelete && Boolean.TRUE.equals(((SoftDelete) entity).isDeleted())
                        && change.getChangedAttributeNames().contains("deleteTs")) {
                    after.put(entity, ListenerType.AFTER_DELETE);
                } else if (change.hasChanges()) {
                    if (entity instanceof Versioned)
                        readVersions.putIfAbsent(entity.getId(), ((Versioned) entity).getVersion());
                    after.putIfAbsent(entity, ListenerType.AFTER_UPDATE);
                    if (updateFired.add(entity)) {
                        updating.put(entity, new HashSet<>(change.getChangedAttributeNames()));
                        try {
                            fire(entity, ListenerType.BEFORE_UPDATE);
                        } finally {
                            updating.remove(entity);
                        }
                        fired = true;
                    }
                }
            }
        }
    }

    /** The attributes whose change fired the before-update listeners now running for the entity, else none. */
    public Set<String> getUpdatingFields(Object entity) {
        return updating.getOrDefault(entity, Collections.emptySet());
    }

    /** Queues the written change of an entity full-text search indexes (fts.enabled) for its indexing. */
    private void enqueueFts(Entity entity, ListenerType type) {
        if (!com.telsaria.cuba.core.global.AppBeans.containsBean(com.telsaria.fts.core.app.FtsSenderBean.NAME)
                || !com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Configuration.class)
                .getConfig(com.telsaria.fts.global.FtsConfig.class).getEnabled()
                || com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.fts.core.sys.EntityDescrsManager.class)
                .getDescrByMetaClass(entity.getMetaClass()) == null)
            return;
        com.telsaria.fts.core.app.FtsSenderBean sender =
                com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.fts.core.app.FtsSenderBean.NAME);
        sender.enqueue(entity.getMetaClass().getName(), entity.getId(),
                type == ListenerType.AFTER_INSERT ? com.telsaria.cuba.core.entity.FtsChangeType.INSERT
                : type == ListenerType.AFTER_DELETE ? com.telsaria.cuba.core.entity.FtsChangeType.DELETE
                : com.telsaria.cuba.core.entity.FtsChangeType.UPDATE);
    }

    @Override
    public Connection getConnection() {
        return delegate.unwrap(Connection.class);
    }

    @Override
    public javax.persistence.EntityManager getDelegate() {
        return delegate;
    }
}
