/*
 * Unchecked exception built from a message or by wrapping a cause. When wrapping, its message
 * defaults to the cause's toString().
 */
package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class TezisOCRException extends RuntimeException {

    public TezisOCRException(Throwable e) {
        super(e);
    }

    public TezisOCRException(String message) {
        super(message);
    }
}
