/* Stand-in for the framework (workflow): a design error not tied to one module, written from the project's callers. */
package com.telsaria.workflow.core.error;

/** An error of the design as a whole. */
public class DesignError extends DesignCompilationError {

    private static final long serialVersionUID = 1L;

    public DesignError(String message) {
        super(null, message);
    }
}
