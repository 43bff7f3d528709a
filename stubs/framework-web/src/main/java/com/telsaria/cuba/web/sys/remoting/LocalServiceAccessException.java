/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.remoting;

/** A middleware service called in-process could not be reached (the core is not up yet or is stopping). */
public class LocalServiceAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LocalServiceAccessException(String message) {
        super(message);
    }
}
