/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import java.util.Locale;

/** Login of middleware code as a user, with no password: accepted only inside the core tier. */
public class SystemUserCredentials extends AbstractCredentials {

    private static final long serialVersionUID = 1L;

    public SystemUserCredentials(String login) {
        super(login, null);
    }

    public SystemUserCredentials(String login, Locale locale) {
        super(login, locale);
    }
}
