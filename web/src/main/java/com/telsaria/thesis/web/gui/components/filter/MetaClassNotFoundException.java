/*
 * Checked exception that carries only a message string.
 */
package com.telsaria.thesis.web.gui.components.filter;

public class MetaClassNotFoundException extends Exception {
    public MetaClassNotFoundException(String message) {
        super(message);
    }
}
