/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

import com.telsaria.cuba.core.global.View;

import javax.annotation.Nullable;
import javax.persistence.TemporalType;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A query whose rows are of a known type. */
public interface TypedQuery<T> extends Query {

    @Override
    List<T> getResultList();

    @Override
    T getSingleResult();

    @Nullable
    @Override
    T getFirstResult();

    @Override
    TypedQuery<T> setMaxResults(int maxResult);

    @Override
    TypedQuery<T> setFirstResult(int startPosition);

    @Override
    TypedQuery<T> setParameter(String name, Object value);

    @Override
    TypedQuery<T> setParameter(String name, Object value, boolean implicitConversions);

    @Override
    TypedQuery<T> setParameter(String name, Date value, TemporalType temporalType);

    @Override
    TypedQuery<T> setParameter(int position, Object value);

    @Override
    TypedQuery<T> setParameter(int position, Object value, boolean implicitConversions);

    @Override
    TypedQuery<T> setParameter(int position, Date value, TemporalType temporalType);

    @Override
    default TypedQuery<T> setParameters(Map<String, Object> parameters) {
        parameters.forEach(this::setParameter);
        return this;
    }

    @Override
    TypedQuery<T> setView(@Nullable View view);

    @Override
    TypedQuery<T> setView(Class<? extends com.telsaria.cuba.core.entity.Entity> entityClass, String viewName);

    @Override
    TypedQuery<T> setViewName(String viewName);

    @Override
    TypedQuery<T> addView(View view);

    @Override
    TypedQuery<T> addViewName(String viewName);

    @Override
    TypedQuery<T> addView(Class<? extends com.telsaria.cuba.core.entity.Entity> entityClass, String viewName);

    @Override
    TypedQuery<T> setCacheable(boolean cacheable);

    @Override
    TypedQuery<T> setFlushMode(javax.persistence.FlushModeType flushMode);

    @Override
    TypedQuery<T> setLockMode(javax.persistence.LockModeType lockMode);
}
