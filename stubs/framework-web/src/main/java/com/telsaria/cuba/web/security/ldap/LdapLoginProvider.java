/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security.ldap;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.auth.WebAuthConfig;
import com.telsaria.cuba.web.security.LoginProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.core.Ordered;

/**
 * Logs a user in whose login and password the LDAP directory accepts (authenticateInLdap), then at the
 * middleware as a trusted client with the web tier's trusted-client password.
 */
public abstract class LdapLoginProvider implements LoginProvider, Ordered {

    @Inject
    protected AuthenticationService authenticationService;

    @Inject
    protected Messages messages;

    @Inject
    protected WebAuthConfig cubaWebAuthConfig;

    @Nullable
    @Override
    public AuthenticationDetails login(@Nonnull Credentials credentials) throws LoginException {
        LoginPasswordCredentials lpCredentials = (LoginPasswordCredentials) credentials;
        if (!authenticateInLdap(lpCredentials)) {
            throw new LoginException("Unable to authenticate " + lpCredentials.getLogin() + " in LDAP");
        }
        return loginMiddleware(new TrustedClientCredentials(lpCredentials.getLogin(),
                cubaWebAuthConfig.getTrustedClientPassword(), lpCredentials.getLocale(), lpCredentials.getParams()));
    }

    /** Whether the directory accepts the login and password. */
    protected abstract boolean authenticateInLdap(LoginPasswordCredentials credentials) throws LoginException;

    @Nonnull
    protected AuthenticationDetails loginMiddleware(@Nonnull Credentials credentials) throws LoginException {
        return authenticationService.login(credentials);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 100;
    }
}
