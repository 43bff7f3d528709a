/*
 * Checked exception for preview failures, built from a cause and optionally a message, and marked
 * as supported by the client.
 */
package com.telsaria.thesis.core.app.preview;

import com.telsaria.cuba.core.global.SupportedByClient;

@SupportedByClient
public class FilePreviewException extends Exception {

    public FilePreviewException(Throwable throwable) {
        super(throwable);
    }

    public FilePreviewException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

}
