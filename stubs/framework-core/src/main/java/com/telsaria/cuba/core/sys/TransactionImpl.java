/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.Transaction;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;

/**
 * A transaction of {@link PersistenceImpl}. {@link #end()} without {@link #commit()} rolls back; a joined
 * transaction that ends so marks the outer one for rollback.
 */
public class TransactionImpl implements Transaction {

    private final PersistenceImpl persistence;
    private final PlatformTransactionManager transactionManager;
    private final TransactionDefinition definition;
    private TransactionStatus status;
    private boolean committed;

    TransactionImpl(PersistenceImpl persistence, TransactionDefinition definition) {
        this.persistence = persistence;
        this.transactionManager = persistence.getTransactionManager();
        this.definition = definition;
        this.status = transactionManager.getTransaction(definition);
    }

    @Override
    public <T> T execute(Callable<T> callable) {
        try {
            T result = callable.call(persistence.getEntityManager());
            commit();
            return result;
        } finally {
            end();
        }
    }

    @Override
    public void execute(Runnable runnable) {
        try {
            runnable.run(persistence.getEntityManager());
            commit();
        } finally {
            end();
        }
    }

    @Override
    public void commit() {
        if (committed)
            throw new IllegalStateException("Transaction is already committed");
        committed = true;
        transactionManager.commit(status);
    }

    @Override
    public void commitRetaining() {
        transactionManager.commit(status);
        status = transactionManager.getTransaction(definition);
    }

    @Override
    public void end() {
        if (committed || status.isCompleted())
            return;
        committed = true;
        transactionManager.rollback(status);
    }

    @Override
    public void close() {
        end();
    }
}
