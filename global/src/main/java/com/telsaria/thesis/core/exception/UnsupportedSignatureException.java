package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

/**
 * Exception for cases when given signature is not supported.
 */
@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class UnsupportedSignatureException extends RuntimeException {

    /**
     * Logged briefly. It carries only a message describing which signature was rejected.
     */
    public UnsupportedSignatureException(String message) {
        super(message);
    }
}
