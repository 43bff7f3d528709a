/*
 * Checked exception, so callers must declare or catch it. Its five constructors pass straight
 * through to Exception, including the variant that controls suppression and a writable stack
 * trace.
 */
package com.telsaria.thesis.core.exception;

public class PortalIntegrationException extends Exception {

    public PortalIntegrationException() {
        super();
    }

    public PortalIntegrationException(String message) {
        super(message);
    }

    public PortalIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortalIntegrationException(Throwable cause) {
        super(cause);
    }

    public PortalIntegrationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
