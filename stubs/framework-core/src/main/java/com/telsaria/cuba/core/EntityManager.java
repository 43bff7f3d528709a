/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.View;

import javax.annotation.Nullable;
import java.sql.Connection;

/** The entity manager of a transaction; removing a soft-delete entity marks it deleted unless soft deletion is off. */
public interface EntityManager {

    String NAME = "cuba_EntityManager";

    void persist(Entity entity);

    <T extends Entity> T merge(T entity);

    void remove(Entity entity);

    @Nullable
    <T> T find(Class<T> entityClass, Object id);

    @Nullable
    <T> T find(Class<T> entityClass, Object id, View... views);

    @Nullable
    <T> T find(Class<T> entityClass, Object id, String... viewNames);

    <T> T getReference(Class<T> entityClass, Object id);

    @Nullable
    <T extends Entity> T reload(Class<T> entityClass, Object id, String... viewNames);

    @Nullable
    <T extends Entity> T reload(T entity, String... viewNames);

    <T extends Entity> T reloadNN(T entity, String... viewNames);

    Query createQuery();

    Query createQuery(String qlString);

    <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass);

    Query createNativeQuery(String sql);

    <T extends Entity> TypedQuery<T> createNativeQuery(String sql, Class<T> resultClass);

    void setSoftDeletion(boolean softDeletion);

    boolean isSoftDeletion();

    void flush();

    Connection getConnection();

    javax.persistence.EntityManager getDelegate();
}
