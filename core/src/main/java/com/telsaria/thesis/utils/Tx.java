/*
 * Builds the Transaction.Callable and Transaction.Runnable lambdas that GetTx and NewTx pass to
 * Transaction.execute. Each lambda gets the entity manager only when the transaction runs it.
 * Reads return a found entity, a first query result or a result list. Writes persist or merge
 * entities, or remove them with the soft-deletion flag set first, re-finding each entity by class
 * and id before removing it.
 */
package com.telsaria.thesis.utils;

import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.PersistenceHelper;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class Tx {

    /**
     * Finds by the runtime class and id of the given instance, reloading it through the
     * transaction's entity manager; the result is cast back to T unchecked.
     */
    static <T extends Entity> Transaction.Callable<T> getFindCallable(@Nonnull T e) {
        return entityManager -> (T) entityManager.find(e.getClass(), e.getId());
    }

    static <T extends Entity<ID>, ID> Transaction.Callable<T> getFindCallable(Class<T> clazz, ID id) {
        return entityManager -> entityManager.find(clazz, id);
    }

    static <T extends Entity<ID>, ID> Transaction.Callable<T> getFindCallable(Class<T> clazz, ID id, String viewNames) {
        return entityManager -> entityManager.find(clazz, id, viewNames);
    }

    static <T extends Entity> Transaction.Callable<T> getAnyCallable(Class<T> clazz) {
        javax.persistence.Entity annotation = clazz.getAnnotation(javax.persistence.Entity.class);
        if (annotation == null) {
            throw new DevelopmentException("Can't find @Entity annotation for class : " + clazz);
        }
        String entityName = annotation.name();
        return entityManager -> entityManager.createQuery("select e from " + entityName + " e", clazz).getFirstResult();
    }

    static <T> Transaction.Callable<T> getLoadCallable(String query) {
        // Returns the query's getFirstResult value, cast unchecked to whatever T the caller
        // expects.
        return em -> (T) em.createQuery(query).getFirstResult();
    }

    /**
     * Binds params by position starting at 1: with params ("a", 5), ?1 gets "a" and ?2 gets 5. An
     * empty array binds nothing.
     */
    static <T> Transaction.Callable<T> getLoadCallable(String query, Object... params) {
        return em -> {
            Query q = em.createQuery(query);
            for (int i = 0; i < params.length; i++) {
                q.setParameter(i + 1, params[i]);
            }
            return (T) q.getFirstResult();
        };
    }

    static <T> Transaction.Callable<List<T>> getLoadListCallable(String query) {
        return em -> em.createQuery(query).getResultList();
    }

    /**
     * Uses the same 1-based positional binding as getLoadCallable, but returns the whole result
     * list instead of the first result.
     */
    static <T> Transaction.Callable<List<T>> getLoadListCallable(String query, Object... params) {
        return em -> {
            Query q = em.createQuery(query);
            for (int i = 0; i < params.length; i++) {
                q.setParameter(i + 1, params[i]);
            }
            return q.getResultList();
        };
    }

    /**
     * isNew decides between persist and merge, so the same helper inserts new entities and updates
     * existing ones; the value merge returns is discarded.
     */
    static Transaction.Runnable getPersistRunnable(Entity e) {
        return entityManager -> {
            if (PersistenceHelper.isNew(e)) {
                entityManager.persist(e);
            } else {
                entityManager.merge(e);
            }
        };
    }

    /**
     * Applies the same persist-or-merge choice to each element in iteration order, all inside one
     * execute call.
     */
    static Transaction.Runnable getPersistRunnable(Collection<? extends Entity> e) {
        return entityManager -> {
            for (Entity entity : e) {
                if (PersistenceHelper.isNew(entity)) {
                    entityManager.persist(entity);
                } else {
                    entityManager.merge(entity);
                }
            }
        };
    }

    static Transaction.Runnable getRemoveRunnable(Entity e, boolean softDeletion) {
        return entityManager -> {
            // The flag is set on the entity manager before remove is called, so it governs how
            // this removal is carried out.
            entityManager.setSoftDeletion(softDeletion);
            // The entity is re-found by class and id so that the instance returned by this entity
            // manager is the one removed, not the caller's copy. If nothing is found, the runnable
            // does nothing.
            Entity entity = entityManager.find(e.getClass(), e.getId());
            if (entity != null) {
                entityManager.remove(entity);
            }
        };
    }

    static Transaction.Runnable getRemoveRunnable(boolean softDeletion, Collection<? extends Entity> e) {
        return entityManager -> {
            // The flag is set once, before the loop, so every element is removed in the same mode.
            entityManager.setSoftDeletion(softDeletion);
            for (Entity entity : e) {
                // Null elements are skipped, and elements that are no longer found are ignored, so
                // neither stops the rest of the collection from being removed.
                if (entity == null) {
                    continue;
                }
                Entity mergedE = entityManager.find(entity.getClass(), entity.getId());
                if (mergedE != null) {
                    entityManager.remove(mergedE);
                }
            }
        };
    }
}
