/*
 * Plain unchecked exception that carries only a message and has no cause constructor.
 */
package com.telsaria.thesis.assistant.print.exceptions;

public class NoPrinterException extends RuntimeException {
    public NoPrinterException(String message) {
        super(message);
    }
}
