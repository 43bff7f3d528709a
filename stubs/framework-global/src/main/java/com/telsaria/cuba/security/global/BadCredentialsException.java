/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

/** A login refused because the login or password (or token) is wrong. */
public class BadCredentialsException extends LoginException {

    private static final long serialVersionUID = -5239462417066423416L;

    public BadCredentialsException(String message) {
        super(message);
    }

    public BadCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
