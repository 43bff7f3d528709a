/*
 * Implements the entity helpers on top of the platform persistence API. Reload, store and remove
 * obtain their transaction with getTransaction, while queries use createTransaction. Each method
 * commits before returning and ends the transaction in a finally block. Overloads that take a view
 * name look it up in the metadata view repository and delegate to the view-based forms. The
 * single-result methods reuse the private list query with a limit of one.
 */
package com.telsaria.thesis.core.utils;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.View;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(PersistenceTools.NAME)
public class PersistenceToolsImpl implements PersistenceTools {

    @Inject
    private Persistence persistence;

    @Inject
    private Metadata metadata;

    @Inject
    private PersistenceSecurity security;

    @Override
    public <T extends Entity> T reloadEntity(T entity, String viewName) {
        View view = metadata.getViewRepository().getView(entity.getClass(), viewName);
        return reloadEntity(entity, view);
    }

    @Override
    public <T extends Entity> T reloadEntity(T entity, String viewName, boolean softDelete) {
        View view = metadata.getViewRepository().getView(entity.getClass(), viewName);
        // Unlike the two-argument form, this overload passes the soft deletion flag through and
        // never applies security constraints.
        return reloadEntity(entity, view, false, softDelete);
    }

    @Override
    public <T extends Entity> T reloadEntity(T entity, View view) {
        // The default chain is no constraints here, then soft deletion set to true in the next
        // overload.
        return reloadEntity(entity, view, false);
    }

    @Override
    public <T extends Entity> T reloadEntity(T entity, View view, boolean useConstraints) {
        return reloadEntity(entity, view, useConstraints, true);
    }

    @Override
    public <T extends Entity> T reloadEntity(T entity, View view, boolean useConstraints, boolean softDelete) {
        Transaction tx = persistence.getTransaction();
        T reloadedEntity = null;
        try {
            EntityManager em = persistence.getEntityManager();
            // The entity manager's own soft deletion flag is saved and restored after a successful
            // load, so the caller's choice affects only this reload.
            boolean emSoftDeletion = em.isSoftDeletion();
            em.setSoftDeletion(softDelete);
            // With constraints, the entity is loaded by a query on its id so
            // security.applyConstraints can narrow the result. An empty result leaves null.
            // Without constraints, em.find loads it directly by class and id.
            if (useConstraints) {
                Query query = em.createQuery(
                        "select e from " + entity.getMetaClass() + " e "
                                + "   where e.id = :id")
                        .setParameter("id", entity.getId())
                        .setMaxResults(1)
                        .setView(view);

                security.applyConstraints(query);

                List result = query.getResultList();
                if (result.size() > 0)
                    reloadedEntity = (T) result.get(0);
            } else {
                reloadedEntity = (T) em.find(entity.getClass(), entity.getId(), view);
            }
            em.setSoftDeletion(emSoftDeletion);
            tx.commit();
        } finally {
            tx.end();
        }
        return reloadedEntity;
    }

    @Override
    public <T extends Entity> List<T> getResultList(String query, Map<String, Object> params, View view) {
        // Zero means no limit, because the private overload only sets max results when the value
        // is positive.
        return getResultList(query, params, view, 0);
    }

    private <T extends Entity> List<T> getResultList(String query, Map<String, Object> params, View view, int maxResults) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query q = em.createQuery(query);
            if (maxResults > 0) {
                q.setMaxResults(maxResults);
            }
            // Every map entry is bound as a named parameter. A null map throws here because its
            // entry set is read.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                q.setParameter(entry.getKey(), entry.getValue());
            }
            q.setView(view);

            List<T> resultList = q.getResultList();

            tx.commit();

            return resultList;
        } finally {
            tx.end();
        }
    }


    @Override
    public <T extends Entity> List<T> getResultList(String query, Map<String, Object> params, Class<T> returnedClass, String viewName) {
        View view = findView(returnedClass, viewName);
        return getResultList(query, params, view);
    }

    @Override
    public <T extends Entity> T getSingleResult(String query, Map<String, Object> params, View view) {
        // A limit of one returns at most one row, and null is returned when nothing matches.
        List<T> resultList = getResultList(query, params, view, 1);
        if (!resultList.isEmpty()) {
            return resultList.get(0);
        } else return null;
    }

    @Override
    public <T extends Entity> T getSingleResult(String query, Map<String, Object> params, Class<T> returnedClass, String viewName) {
        View view = findView(returnedClass, viewName);
        return getSingleResult(query, params, view);
    }

    @Override
    public <T extends Entity> T store(T entity) {
        // Soft deletion defaults to true while storing.
        return store(entity, true);
    }

    @Override
    public <T extends Entity> T store(T entity, boolean softDeletion) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            boolean emSoftDeletion = em.isSoftDeletion();
            em.setSoftDeletion(softDeletion);
            // A new entity is persisted and the same instance is returned. Otherwise the instance
            // returned by merge replaces the argument and is what the caller receives.
            if (PersistenceHelper.isNew(entity)) {
                em.persist(entity);
            } else entity = em.merge(entity);
            em.setSoftDeletion(emSoftDeletion);
            tx.commit();
            return entity;
        } finally {
            tx.end();
        }
    }

    @Override
    public <T extends Entity> void remove(T entity) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Removal runs with the entity manager's current soft deletion setting, which this
            // method leaves unchanged.
            em.remove(entity);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    private View findView(Class<? extends Entity> returnedClass, String viewName) {
        View view = metadata.getViewRepository().getView(returnedClass, viewName);
        // A missing view fails with an IllegalStateException naming the view and class, so the
        // by-name query methods never run with a null view.
        if (view == null) {
            throw new IllegalStateException("View " + viewName + " of class " + returnedClass + " not found");
        }
        return view;
    }
}
