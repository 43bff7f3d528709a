/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.exception;

/** A process design that can't be compiled into a process definition. */
public class DesignCompilationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DesignCompilationException(String message) {
        super(message);
    }

    public DesignCompilationException(Throwable cause) {
        super(cause);
    }

    public DesignCompilationException(String message, Throwable cause) {
        super(message, cause);
    }
}
