/*
 * Unchecked exception carrying a message plus an HTTP response code, kept as a string that callers
 * can read or replace after construction.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.exception;

public class ActionExecutionException extends RuntimeException {

    /**
     * Stored as text, so it is not checked against any set of status values.
     */
    protected String httpResponseCode;

    public ActionExecutionException(String message, String httpResponseCode) {
        super(message);
        this.httpResponseCode = httpResponseCode;
    }

    public String getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(String httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }
}
