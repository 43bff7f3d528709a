/* Stand-in for the framework (workflow core tier): the outcome of a design's compilation, written from the project's callers. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.error.DesignCompilationError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The errors found compiling a design (none when it compiled). */
public class CompilationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final List<DesignCompilationError> errors = new ArrayList<>();

    public List<DesignCompilationError> getErrors() {
        return errors;
    }
}
