/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import java.util.Locale;
import java.util.Map;

/** Login by the user's login name and plain password. */
public class LoginPasswordCredentials extends AbstractCredentials {

    private static final long serialVersionUID = 1L;

    protected String password;

    public LoginPasswordCredentials(String login, String password) {
        this(login, password, null);
    }

    public LoginPasswordCredentials(String login, String password, Locale locale) {
        super(login, locale);
        this.password = password;
    }

    public LoginPasswordCredentials(String login, String password, Locale locale, Map<String, Object> params) {
        super(login, locale, params);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
