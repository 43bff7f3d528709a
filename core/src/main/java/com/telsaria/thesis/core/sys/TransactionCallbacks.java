/*
 * Registers callbacks with Spring transaction synchronization that run after the current
 * transaction completes, but only for the status chosen at registration. Each add method needs
 * synchronization to be active on the calling thread, or Spring's registerSynchronization throws.
 */
package com.telsaria.thesis.core.sys;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionCallbacks {

    /**
     * Each call registers a separate synchronization, so adding the same callback twice runs it
     * twice.
     */
    public static void addAfterCommitCompleteCallback(TransactionEventCallback callback) {
        TransactionSynchronizationManager.registerSynchronization(
                new AfterCompletionSynchronization(TransactionSynchronization.STATUS_COMMITTED, callback)
        );
    }

    public static void addAfterRollbackCompleteCallback(TransactionEventCallback callback) {
        TransactionSynchronizationManager.registerSynchronization(
                new AfterCompletionSynchronization(TransactionSynchronization.STATUS_ROLLED_BACK, callback)
        );
    }

    public static void addAfterUnknownStatusCompleteCallback(TransactionEventCallback callback) {
        TransactionSynchronizationManager.registerSynchronization(
                new AfterCompletionSynchronization(TransactionSynchronization.STATUS_UNKNOWN, callback)
        );
    }

    /**
     * Compares the completion status with the stored status and runs the callback only when they
     * match.
     */
    private static class AfterCompletionSynchronization extends TransactionSynchronizationAdapter {
        private final int status;
        private final TransactionEventCallback callback;

        public AfterCompletionSynchronization(int status, TransactionEventCallback callback) {
            this.status = status;
            this.callback = callback;
        }

        @Override
        public void afterCompletion(int status) {
            // For example, a callback added for rollback is not run when the transaction commits.
            if (status == this.status) {
                callback.run();
            }
        }
    }
}
