/*
 * Unchecked exception for legal-document integration failures; wrapping a cause reuses its
 * message.
 */
package com.telsaria.thesis.core.legaldocintegration;

public class LegalDocException extends RuntimeException {

    public LegalDocException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public LegalDocException(String message) {
        super(message);
    }
}
