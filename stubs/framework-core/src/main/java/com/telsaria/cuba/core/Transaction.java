/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

/** A database transaction bound to the current thread. {@link #end()} rolls back what was not committed. */
public interface Transaction extends AutoCloseable {

    interface Callable<T> {
        T call(EntityManager em);
    }

    interface Runnable {
        void run(EntityManager em);
    }

    <T> T execute(Callable<T> callable);

    void execute(Runnable runnable);

    void commit();

    /** Commits what was done so far and goes on in a new transaction on the same thread. */
    void commitRetaining();

    void end();

    @Override
    void close();
}
