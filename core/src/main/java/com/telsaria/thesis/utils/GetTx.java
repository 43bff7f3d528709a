/*
 * Static helpers that each get a transaction from the Persistence bean's getTransaction and pass
 * it a callable or runnable built by the Tx base class, so one call does one find, query, persist
 * or remove. The query shortcuts go through call and the writes go through run, so every operation
 * ends in Transaction.execute. NewTx uses createTransaction instead.
 */
package com.telsaria.thesis.utils;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public final class GetTx extends Tx {

    public static <T> T call(Transaction.Callable<T> callable) {
        return tx().execute(callable);
    }

    public static void run(Transaction.Runnable runnable) {
        tx().execute(runnable);
    }

    public static <T extends Entity> T find(@Nonnull T e) {
        return tx().execute(getFindCallable(e));
    }

    public static <T extends Entity<ID>, ID> T find(Class<T> clazz, ID id) {
        return tx().execute(getFindCallable(clazz, id));
    }

    public static <T extends Entity<ID>, ID> T find(Class<T> clazz, ID id, String viewNames) {
        return tx().execute(getFindCallable(clazz, id, viewNames));
    }

    public static <T extends Entity> T any(Class<T> clazz) {
        return tx().execute(getAnyCallable(clazz));
    }

    public static <T> T load(String query) {
        return call(getLoadCallable(query));
    }

    public static <T> T load(String query, Object... params) {
        return call(getLoadCallable(query, params));
    }

    public static <T> List<T> loadList(String query) {
        return call(getLoadListCallable(query));
    }

    public static <T> List<T> loadList(String query, Object... params) {
        return call(getLoadListCallable(query, params));
    }

    public static void persist(Entity e) {
        run(getPersistRunnable(e));
    }

    public static void persist(Collection<? extends Entity> e) {
        run(getPersistRunnable(e));
    }

    /**
     * The varargs array is wrapped with Arrays.asList so it reuses the collection runnable;
     * persist(a, b) handles a, then b.
     */
    public static void persist(Entity... e) {
        run(getPersistRunnable(Arrays.asList(e)));
    }

    /**
     * Defaults to soft deletion, so remove(e) behaves as remove(e, true).
     */
    public static void remove(Entity e) {
        remove(e, true);
    }

    /**
     * A null entity returns early, before any transaction is fetched.
     */
    public static void remove(Entity e, boolean softDeletion) {
        if (e == null) {
            return;
        }
        run(getRemoveRunnable(e, softDeletion));
    }

    /**
     * Unlike the single-entity form, there is no null check on the entity here; null elements are
     * skipped inside the runnable instead.
     */
    public static void remove(boolean softDeletion, Collection<? extends Entity> entities) {
        run(getRemoveRunnable(softDeletion, entities));
    }

    /**
     * Looked up through AppBeans on every helper call; nothing is kept in a field between calls.
     */
    static Transaction tx() {
        return AppBeans.get(Persistence.class).getTransaction();
    }
}
