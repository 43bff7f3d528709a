/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.exception;

/** A compiled design that can't be deployed. */
public class DesignDeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DesignDeploymentException(String message) {
        super(message);
    }

    public DesignDeploymentException(Throwable cause) {
        super(cause);
    }

    public DesignDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
