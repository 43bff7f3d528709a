/*
 * Offers the same static helpers as GetTx, but each gets its transaction from
 * Persistence.createTransaction rather than getTransaction. Tx builds the callables and runnables,
 * and Transaction.execute runs them. Collections can be removed with soft deletion by default or
 * with an explicit flag. Here the flag comes after the collection, while GetTx puts it first.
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

public final class NewTx extends Tx {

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

    /**
     * The no-argument overload is chosen when only a query string is passed, so no parameter
     * binding loop runs.
     */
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
     * Arrays.asList turns the varargs array into a list, so the collection runnable applies the
     * persist-or-merge rule to each entity in the order given.
     */
    public static void persist(Entity... e) {
        run(getPersistRunnable(Arrays.asList(e)));
    }

    /**
     * Delegates with soft deletion enabled.
     */
    public static void remove(Entity e) {
        remove(e, true);
    }

    /**
     * Returns on null without creating a transaction.
     */
    public static void remove(Entity e, boolean softDeletion) {
        if (e == null) {
            return;
        }
        run(getRemoveRunnable(e, softDeletion));
    }

    /**
     * Defaults to soft deletion, like the single-entity form.
     */
    public static void remove(Collection<? extends Entity> entities) {
        remove(entities, true);
    }

    /**
     * The arguments are passed on in swapped order, because the collection overload of
     * getRemoveRunnable takes the flag first.
     */
    public static void remove(Collection<? extends Entity> entities, boolean softDeletion) {
        run(getRemoveRunnable(softDeletion, entities));
    }

    /**
     * Fetched through AppBeans on every helper call; nothing is stored between calls.
     */
    static Transaction tx() {
        return AppBeans.get(Persistence.class).createTransaction();
    }
}
