/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

import com.telsaria.cuba.core.global.View;

import javax.annotation.Nullable;
import javax.persistence.TemporalType;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A JPQL or native query of a transaction's entity manager. */
public interface Query {

    List getResultList();

    Object getSingleResult();

    /** The first row, or null where there is none. */
    @Nullable
    Object getFirstResult();

    int executeUpdate();

    Query setMaxResults(int maxResult);

    Query setFirstResult(int startPosition);

    Query setParameter(String name, Object value);

    Query setParameter(String name, Object value, boolean implicitConversions);

    Query setParameter(String name, Date value, TemporalType temporalType);

    Query setParameter(int position, Object value);

    Query setParameter(int position, Object value, boolean implicitConversions);

    Query setParameter(int position, Date value, TemporalType temporalType);

    Query setParameters(Map<String, Object> parameters);

    Query setView(@Nullable View view);

    Query setView(Class<? extends com.telsaria.cuba.core.entity.Entity> entityClass, String viewName);

    Query setViewName(String viewName);

    Query addView(View view);

    Query addViewName(String viewName);

    Query setQueryString(String queryString);

    String getQueryString();

    javax.persistence.Query getDelegate();

    Query addView(Class<? extends com.telsaria.cuba.core.entity.Entity> entityClass, String viewName);

    Query setCacheable(boolean cacheable);

    Query setFlushMode(javax.persistence.FlushModeType flushMode);

    Query setLockMode(javax.persistence.LockModeType lockMode);
}
