/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;

import javax.sql.DataSource;

/** Entry point to the database: transactions bound to the current thread and their entity managers. */
public interface Persistence {

    String NAME = "cuba_Persistence";

    /** Starts a new transaction with its own entity manager, whatever runs on this thread. */
    Transaction createTransaction();

    /** Starts a new transaction with the given parameters (read-only, timeout). */
    Transaction createTransaction(TransactionParams params);

    /** Joins the transaction that runs on this thread, or starts one where none does. */
    Transaction getTransaction();

    boolean isInTransaction();

    /** The entity manager of the transaction that runs on this thread. */
    EntityManager getEntityManager();

    <T> T callInTransaction(Transaction.Callable<T> callable);

    void runInTransaction(Transaction.Runnable runnable);

    PersistenceTools getTools();

    DbTypeConverter getDbTypeConverter();

    DataSource getDataSource();
}
