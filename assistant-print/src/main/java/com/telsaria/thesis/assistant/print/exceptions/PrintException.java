/*
 * Unchecked AppletRuntimeException that the print providers throw, either empty or wrapping the
 * underlying failure.
 */
package com.telsaria.thesis.assistant.print.exceptions;

import com.telsaria.thesis.assistant.exceptions.AppletRuntimeException;

public class PrintException extends AppletRuntimeException {

    public PrintException() {
        super();
    }

    public PrintException(Throwable cause) {
        super(cause);
    }

}
