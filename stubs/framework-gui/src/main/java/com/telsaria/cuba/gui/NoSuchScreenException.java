/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

/** Raised when no screen is registered under an id. */
public class NoSuchScreenException extends RuntimeException {

    private final String screenId;

    public NoSuchScreenException(String screenId) {
        super("Screen '" + screenId + "' is not defined");
        this.screenId = screenId;
    }

    public String getScreenId() {
        return screenId;
    }
}
