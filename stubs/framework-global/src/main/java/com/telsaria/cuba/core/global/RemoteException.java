/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** A failure of a call to another tier or service, carrying its cause. */
public class RemoteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RemoteException(Throwable cause) {
        super(cause);
    }

    /** The first throwable in the cause chain whose class has the given name, or null. */
    public Throwable getCause(String className) {
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (t.getClass().getName().equals(className)) {
                return t;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return null;
    }
}
