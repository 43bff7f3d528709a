/*
 * Unchecked import exception whose caption is also the exception message, optionally carrying a
 * development-problem flag or a longer description.
 */
package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class XPDLImportException extends RuntimeException {

    /**
     * These fields are public and mutable. Caption is set by every constructor, developmentProblem
     * stays false and description stays null unless the matching constructor sets them.
     */
    public boolean developmentProblem;
    public String caption;
    public String description;

    public XPDLImportException(String caption) {
        super(caption);
        this.caption = caption;
    }

    public XPDLImportException(String caption, boolean developmentProblem) {
        this(caption);
        this.developmentProblem = developmentProblem;
    }


    public XPDLImportException(String caption, String description) {
        this(caption);
        this.description = description;
    }
}
