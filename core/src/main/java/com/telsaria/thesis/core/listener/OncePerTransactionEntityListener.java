/*
 * Base for listeners that handle an entity at most once until the transaction's commit completes.
 * Handled entities are kept in a per-thread set, which an after-commit callback clears.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.thesis.core.sys.TransactionEventCallback;

import java.util.HashSet;
import java.util.Set;

public abstract class OncePerTransactionEntityListener<T> {

    protected ThreadLocal<Set<T>> processed = ThreadLocal.withInitial(HashSet::new);

    protected TransactionEventCallback resetCacheCallback = () -> processed.get().clear();

    /**
     * Returns true the first time an equal entity is seen and false for repeats, until the set is
     * cleared.
     */
    protected boolean addEntityToCache(T entity) {
        initTransactionEventCallback();

        if (processed.get().contains(entity)) {
            return false;
        }

        processed.get().add(entity);
        return true;
    }

    protected void initTransactionEventCallback() {
        TransactionCallbacks.addAfterCommitCompleteCallback(resetCacheCallback);
    }
}
