/*
 * Checked exception that AuthInterceptor throws when the portal integration service is missing or
 * reports integration as disabled; each constructor passes its arguments unchanged to the matching
 * Exception constructor.
 */
package com.telsaria.thesis.portal.portalintegration.exception;

public class PortalIntegrationDisabledException extends Exception {

    public PortalIntegrationDisabledException(Throwable cause) {
        super(cause);
    }

    public PortalIntegrationDisabledException(String message) {
        super(message);
    }

    public PortalIntegrationDisabledException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortalIntegrationDisabledException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
