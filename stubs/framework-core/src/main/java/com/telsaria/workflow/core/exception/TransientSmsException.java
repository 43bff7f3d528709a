/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.exception;

/** A failure that may pass: the SMS is tried again later. */
public class TransientSmsException extends SmsException {

    private static final long serialVersionUID = 1L;

    public TransientSmsException(int code, String message) {
        super(code, message);
    }
}
