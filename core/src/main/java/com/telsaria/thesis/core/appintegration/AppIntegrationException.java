/*
 * Unchecked exception for app integration errors, built from either a cause or a message.
 */
package com.telsaria.thesis.core.appintegration;

public class AppIntegrationException extends RuntimeException {

    public AppIntegrationException(Throwable e) {
        super(e);
    }

    public AppIntegrationException(String message) {
        super(message);
    }
}
