/*
 * Checked exception carrying only a message, so every thrower must declare it; annotated
 * SupportedByClient with brief Logging.
 */
package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class StartProcessException extends Exception {
    public StartProcessException(String detailMessage) { super(detailMessage); }
}
