/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A required field has no value. */
public class RequiredValueMissingException extends ValidationException {

    public RequiredValueMissingException(String message) {
        super(message);
    }
}
