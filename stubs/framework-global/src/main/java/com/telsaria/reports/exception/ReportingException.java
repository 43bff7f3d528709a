/* Stand-in for the framework (reports), written from the project's callers; not the maker's code. */
package com.telsaria.reports.exception;

/** A report could not be run or printed. */
public class ReportingException extends RuntimeException {

    public ReportingException() {
    }

    public ReportingException(String message) {
        super(message);
    }

    public ReportingException(Throwable cause) {
        super(cause);
    }

    public ReportingException(String message, Throwable cause) {
        super(message, cause);
    }
}
