/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.exception;

/** A notification template that can't be generated. */
public class TemplateGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateGenerationException(String message) {
        super(message);
    }

    public TemplateGenerationException(Throwable cause) {
        super(cause);
    }

    public TemplateGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
