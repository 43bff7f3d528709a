/*
 * Wraps typed queries from an entity manager so that the number of bound parameter values is
 * counted as parameters are set. The supplier creates a query from a query string and wraps it.
 * Every setParameter variant adds to the count and then forwards to the wrapped query. The other
 * methods also forward, returning the wrapper where the interface allows chaining. The ID-batching
 * helper reads the count to work out how many IDs still fit into one statement.
 */
package com.telsaria.thesis.core.app.dbms;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.View;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.TemporalType;

public class BatchQuerySupplier {

    /**
     * Shared by every query this supplier creates; the supplier is only a factory and holds no
     * other state.
     */
    private final EntityManager entityManager;

    public BatchQuerySupplier(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Untyped variant, whose results come back as Object.
     */
    public BatchQuery<Object> createQuery(String qlString) {
        return new BatchQuery<>(entityManager.createQuery(qlString, Object.class));
    }

    public <T> BatchQuery<T> createQuery(String qlString, Class<T> resultClass) {
        return new BatchQuery<>(entityManager.createQuery(qlString, resultClass));
    }

    /**
     * Implements TypedQuery so callers build a query just as with the entity manager while the
     * count accumulates. The constructor is private, so instances come only from the supplier.
     */
    public static class BatchQuery<T> implements TypedQuery<T> {

        private final TypedQuery<T> baseQuery;
        /**
         * Running total of bound values for this query instance. It only grows, so setting the
         * same parameter twice counts it twice.
         */
        private int paramsCount;

        private BatchQuery(TypedQuery<T> baseQuery) {
            this.baseQuery = baseQuery;
        }

        /**
         * A collection adds one per element; anything else, including null or a Date, adds one.
         * Example: setting a 3-element ids list and then a single status value brings the count to
         * 4.
         */
        private void countParams(Object value) {
            if (value instanceof Collection) {
                paramsCount += ((Collection) value).size();
            } else {
                paramsCount++;
            }
        }

        public int getParamsCount() {
            return paramsCount;
        }

        /**
         * Counting happens before forwarding, so the count still grows if the wrapped query
         * rejects the value.
         */
        @Override
        public BatchQuery<T> setParameter(String name, Object value) {
            countParams(value);
            baseQuery.setParameter(name, value);
            return this;
        }

        @Override
        public BatchQuery<T> setParameter(String name, Object value, boolean implicitConversions) {
            countParams(value);
            baseQuery.setParameter(name, value, implicitConversions);
            return this;
        }

        @Override
        public BatchQuery<T> setParameter(String name, Date value, TemporalType temporalType) {
            countParams(value);
            baseQuery.setParameter(name, value, temporalType);
            return this;
        }

        @Override
        public BatchQuery<T> setParameter(int position, Object value) {
            countParams(value);
            baseQuery.setParameter(position, value);
            return this;
        }

        @Override
        public BatchQuery<T> setParameter(int position, Object value, boolean implicitConversions) {
            countParams(value);
            baseQuery.setParameter(position, value, implicitConversions);
            return this;
        }

        @Override
        public BatchQuery<T> setParameter(int position, Date value, TemporalType temporalType) {
            countParams(value);
            baseQuery.setParameter(position, value, temporalType);
            return this;
        }

        @Override
        public String getQueryString() {
            return baseQuery.getQueryString();
        }

        /**
         * Returns this wrapper under the base Query type. The parameter count is kept even though
         * the statement text changes.
         */
        @Override
        public Query setQueryString(String queryString) {
            baseQuery.setQueryString(queryString);
            return this;
        }

        /**
         * Execution methods pass straight through; the count has no effect on how the query runs.
         */
        @Override
        public List<T> getResultList() {
            return baseQuery.getResultList();
        }

        @Override
        public T getSingleResult() {
            return baseQuery.getSingleResult();
        }

        @Nullable
        @Override
        public T getFirstResult() {
            return baseQuery.getFirstResult();
        }

        @Override
        public int executeUpdate() {
            return baseQuery.executeUpdate();
        }

        /**
         * Paging, locking, view, cache and flush settings are forwarded and return the wrapper so
         * calls can be chained.
         */
        @Override
        public BatchQuery<T> setMaxResults(int maxResults) {
            baseQuery.setMaxResults(maxResults);
            return this;
        }

        @Override
        public BatchQuery<T> setFirstResult(int firstResult) {
            baseQuery.setFirstResult(firstResult);
            return this;
        }

        @Override
        public BatchQuery<T> setLockMode(LockModeType lockMode) {
            baseQuery.setLockMode(lockMode);
            return this;
        }

        @Override
        public BatchQuery<T> setView(@Nullable View view) {
            baseQuery.setView(view);
            return this;
        }

        @Override
        public BatchQuery<T> setView(Class<? extends Entity> entityClass, String viewName) {
            baseQuery.setView(entityClass, viewName);
            return this;
        }

        @Override
        public BatchQuery<T> addView(View view) {
            baseQuery.addView(view);
            return this;
        }

        @Override
        public BatchQuery<T> addView(Class<? extends Entity> entityClass, String viewName) {
            baseQuery.addView(entityClass, viewName);
            return this;
        }

        @Override
        public BatchQuery<T> setViewName(String viewName) {
            baseQuery.setViewName(viewName);
            return this;
        }

        @Override
        public BatchQuery<T> addViewName(String viewName) {
            baseQuery.addViewName(viewName);
            return this;
        }

        @Override
        public BatchQuery<T> setCacheable(boolean cacheable) {
            baseQuery.setCacheable(cacheable);
            return this;
        }

        @Override
        public BatchQuery<T> setFlushMode(FlushModeType flushMode) {
            baseQuery.setFlushMode(flushMode);
            return this;
        }

        // hints are not passed to the underlying query
        public Query setHint(String hintName, Object value) {
            return null;
        }

        /**
         * Exposes the wrapped query's JPA query; parameters set on it directly are not counted.
         */
        @Override
        public javax.persistence.Query getDelegate() {
            return baseQuery.getDelegate();
        }


    }

}
