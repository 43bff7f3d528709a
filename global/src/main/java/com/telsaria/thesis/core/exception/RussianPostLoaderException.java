/*
 * Checked exception annotated SupportedByClient, created with no details, with a message, or
 * wrapping a cause; it has no Logging annotation.
 */
package com.telsaria.thesis.core.exception;

import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
public class RussianPostLoaderException extends Exception {

    public RussianPostLoaderException() { }

    public RussianPostLoaderException(String message) { super(message); }

    public RussianPostLoaderException(Throwable source) { super(source); }
}
