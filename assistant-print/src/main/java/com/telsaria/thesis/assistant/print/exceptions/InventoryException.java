/*
 * Unchecked AppletRuntimeException, built either with no details or wrapping a cause.
 */
package com.telsaria.thesis.assistant.print.exceptions;

import com.telsaria.thesis.assistant.exceptions.AppletRuntimeException;

public class InventoryException extends AppletRuntimeException {

    public InventoryException() {
        super();
    }

    public InventoryException(Throwable cause) {
        super(cause);
    }
}
