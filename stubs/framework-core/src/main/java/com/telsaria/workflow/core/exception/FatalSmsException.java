/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.exception;

/** A failure that won't pass: the SMS is not tried again. */
public class FatalSmsException extends SmsException {

    private static final long serialVersionUID = 1L;

    public FatalSmsException(int code, String message) {
        super(code, message);
    }
}
