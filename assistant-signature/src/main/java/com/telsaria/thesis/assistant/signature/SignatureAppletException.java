/*
 * Checked exception for signing failures whose message is a Messages key; getLocalizedMessage
 * returns the translated text for that key.
 */
package com.telsaria.thesis.assistant.signature;

import com.telsaria.thesis.assistant.utils.Messages;

public class SignatureAppletException extends Exception {

    public SignatureAppletException(String message, Throwable cause) {
        super(message, cause);
    }

    public SignatureAppletException(String message) {
        super(message);
    }

    @Override
    public String getLocalizedMessage() {
        return Messages.get(getMessage());
    }
}
