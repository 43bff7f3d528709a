/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import java.util.Locale;

/** Login by a remember-me token kept by the client. */
public class RememberMeCredentials extends AbstractCredentials {

    private static final long serialVersionUID = 1L;

    protected String rememberMeToken;

    public RememberMeCredentials(String login, String rememberMeToken, Locale locale) {
        super(login, locale);
        this.rememberMeToken = rememberMeToken;
    }

    public String getRememberMeToken() {
        return rememberMeToken;
    }
}
