/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.exception;

/** A failure to send an SMS, with the provider's error code. */
public class SmsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public SmsException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
