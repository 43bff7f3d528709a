/*
 * Checked exception for reassignment errors. The message is either given literally or built with
 * String.format.
 */
package com.telsaria.thesis.web.app.appointment.reassignment;

public class ReassignmentException extends Exception {

    private static final long serialVersionUID = -7821619150746547277L;

    /**
     * A call with only a message binds here rather than to the varargs constructor, so a "%" in
     * the text is not treated as a format specifier.
     */
    public ReassignmentException(String message) {
        super(message);
    }

    public ReassignmentException(String message, Object... params) {
        super(String.format(message, params));
    }
}
