/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

import com.telsaria.cuba.core.global.Logging;
import com.telsaria.cuba.core.global.SupportedByClient;

/** A login refused. */
@SupportedByClient
@Logging(Logging.Type.BRIEF)
public class LoginException extends Exception {

    private static final long serialVersionUID = 6144194102176774627L;

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String template, Object... params) {
        super(String.format(template, params));
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
