/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.global.View;

import javax.annotation.Nullable;
import java.sql.Connection;
import java.util.Date;

/** The entity manager of a {@link TransactionImpl}, over the JPA one. Views are not used to limit loading. */
public class EntityManagerImpl implements EntityManager {

    private final javax.persistence.EntityManager delegate;
    private boolean softDeletion = true;

    public EntityManagerImpl(javax.persistence.EntityManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void persist(Entity entity) {
        fire(entity, com.telsaria.cuba.core.sys.listener.EntityListenerManager.ListenerType.BEFORE_INSERT);
        delegate.persist(entity);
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
        return delegate.merge(entity);
    }

    @Override
    public void remove(Entity entity) {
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

    @Nullable
    @Override
    public <T> T find(Class<T> entityClass, Object id, View... views) {
        return find(entityClass, id);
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
        return (T) find(entity.getClass(), entity.getId());
    }

    @Nullable
    @Override
    public <T extends Entity> T reload(Class<T> entityClass, Object id, String... viewNames) {
        return find(entityClass, id);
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
        return new QueryImpl<>(delegate, null, false, null);
    }

    @Override
    public Query createQuery(String qlString) {
        return new QueryImpl<>(delegate, qlString, false, null);
    }

    @Override
    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        return new QueryImpl<>(delegate, qlString, false, resultClass);
    }

    @Override
    public Query createNativeQuery(String sql) {
        return new QueryImpl<>(delegate, sql, true, null);
    }

    @Override
    public <T extends Entity> TypedQuery<T> createNativeQuery(String sql, Class<T> resultClass) {
        return new QueryImpl<>(delegate, sql, true, resultClass);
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
        delegate.flush();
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
