/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.exception;

/** A report template could not be generated. */
public class TemplateGenerationException extends Exception {

    public TemplateGenerationException(String message) {
        super(message);
    }

    public TemplateGenerationException(Throwable cause) {
        super(cause);
    }
}
