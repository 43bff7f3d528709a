/*
 * Unchecked exception with an optional message and cause; as a RuntimeException, it need not be
 * declared or caught by callers.
 */
package com.telsaria.thesis.core.app.folders;

public class IncompatibleFolderDescriptorsFormatException extends RuntimeException {

    public IncompatibleFolderDescriptorsFormatException() {
    }

    public IncompatibleFolderDescriptorsFormatException(String message) {
        super(message);
    }

    public IncompatibleFolderDescriptorsFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
