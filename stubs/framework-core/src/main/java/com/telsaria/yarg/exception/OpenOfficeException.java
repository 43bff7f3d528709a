/* Stand-in for the framework (yarg): a failure of the office process, written from the project's callers. */
package com.telsaria.yarg.exception;

/** The office process could not be reached or did not do the task. */
public class OpenOfficeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OpenOfficeException(String message) {
        super(message);
    }

    public OpenOfficeException(String message, Throwable cause) {
        super(message, cause);
    }
}
