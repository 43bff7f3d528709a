/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.error;

import java.io.Serializable;

/** An error found compiling a design, with the module it is in. */
public class DesignCompilationError implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String moduleName;
    private final String message;

    public DesignCompilationError(String moduleName, String message) {
        this.moduleName = moduleName;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
