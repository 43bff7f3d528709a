/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core;

/** Parameters of a new transaction. */
public class TransactionParams {

    private boolean readOnly;
    private int timeout = -1;

    public boolean isReadOnly() {
        return readOnly;
    }

    public TransactionParams setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /** Timeout in seconds; -1 for the transaction manager's default. */
    public int getTimeout() {
        return timeout;
    }

    public TransactionParams setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
