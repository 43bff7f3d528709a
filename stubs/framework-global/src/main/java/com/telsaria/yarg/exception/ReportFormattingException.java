/* Stand-in for the framework (yarg): a failure while a report document is made, written from the project's callers. */
package com.telsaria.yarg.exception;

/** The report's document could not be made from its template and data (on both tiers: a client reads its reason). */
public class ReportFormattingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReportFormattingException(String message) {
        super(message);
    }

    public ReportFormattingException(String message, Throwable cause) {
        super(message, cause);
    }
}
