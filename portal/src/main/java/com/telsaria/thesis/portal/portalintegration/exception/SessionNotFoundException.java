package com.telsaria.thesis.portal.portalintegration.exception;

/**
 * Thrown by AuthInterceptor when a portal integration request carries no sessionId.
 */
public class SessionNotFoundException extends Exception {

    public SessionNotFoundException(String message) {
        super(message);
    }
}
