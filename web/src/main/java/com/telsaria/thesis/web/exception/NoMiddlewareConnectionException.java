/*
 * Unchecked exception carrying a message and the throwable that caused it.
 */
package com.telsaria.thesis.web.exception;

public class NoMiddlewareConnectionException extends RuntimeException {

    public NoMiddlewareConnectionException(String message, final Throwable cause) {
        super(message, cause);
    }
}
