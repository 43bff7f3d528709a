/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import java.util.Locale;

/** Login of a trusted client tier by the shared trusted-client password. */
public class TrustedClientCredentials extends AbstractCredentials {

    private static final long serialVersionUID = 1L;

    protected String trustedClientPassword;

    public TrustedClientCredentials(String login, String trustedClientPassword, Locale locale) {
        super(login, locale);
        this.trustedClientPassword = trustedClientPassword;
    }

    public String getTrustedClientPassword() {
        return trustedClientPassword;
    }

    public TrustedClientCredentials(String login, String trustedClientPassword, Locale locale, java.util.Map<String, Object> params) {
        super(login, locale, params);
        this.trustedClientPassword = trustedClientPassword;
    }
}
