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

    /** One throwable of the cause chain, by class name and message (its class need not exist on this tier). */
    public static class Cause implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final String className;
        private final String message;

        public Cause(String className, String message) {
            this.className = className;
            this.message = message;
        }

        public String getClassName() {
            return className;
        }

        public String getMessage() {
            return message;
        }
    }

    /** The cause chain, outermost first. */
    public java.util.List<Cause> getCauses() {
        java.util.List<Cause> causes = new java.util.ArrayList<>();
        for (Throwable t = getCause(); t != null; t = t.getCause() == t ? null : t.getCause()) {
            causes.add(new Cause(t.getClass().getName(), t.getMessage()));
        }
        return causes;
    }
}
