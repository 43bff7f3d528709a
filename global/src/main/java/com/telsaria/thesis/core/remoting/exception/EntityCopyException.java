/*
 * Checked exception thrown by the entity copy contract; its four constructors combine an optional
 * message and an optional cause.
 */
package com.telsaria.thesis.core.remoting.exception;

public class EntityCopyException extends Exception {
    public EntityCopyException() {
    }

    public EntityCopyException(String message) {
        super(message);
    }

    public EntityCopyException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityCopyException(Throwable cause) {
        super(cause);
    }
}
