/*
 * Unchecked exception carrying only a message, annotated SupportedByClient and with brief Logging.
 */
package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class StampException extends RuntimeException {

    public StampException(String message) {
        super(message);
    }
}
