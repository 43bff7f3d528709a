/*
 * Unchecked exception that signals a card action conflict which cannot be resolved, carrying only
 * a message.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action;

public class UnresolvableConflictException extends RuntimeException {
    public UnresolvableConflictException(String message) {
        super(message);
    }
}
