/*
 * Unchecked exception carrying only a message, annotated SupportedByClient and with
 * Logging.Type.NONE.
 */
package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.NONE)
public class ProcessErrorException extends RuntimeException {

    public ProcessErrorException(String message) {
        super(message);
    }

}
