/*
 * Adds a fallback and an Active Directory lock to the LDAP login flow. login first tries the
 * inherited LDAP path. If that throws, a login that ThesisActiveDirectoryHelper has flagged as an
 * AD user is refused with an invalid-login error; any other login is retried through the standard
 * login/password provider. loginMiddleware sets that flag after a middleware login succeeds, so
 * one successful directory login stops later password fallbacks for that login. supports enables
 * the provider only when external authentication is configured, the injected auth provider is the
 * LDAP one, and the credentials are a login/password type.
 */
package com.telsaria.thesis.web.security.ldap;

import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.security.ldap.LdapLoginProvider;
import com.telsaria.cuba.web.security.providers.LoginPasswordLoginProvider;
import com.telsaria.thesis.web.auth.ThesisActiveDirectoryHelper;
import com.telsaria.thesis.web.auth.ThesisAuthProvider;
import com.telsaria.thesis.web.auth.ThesisLdapAuthProvider;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThesisLdapLoginProvider extends LdapLoginProvider {

    @Inject
    protected TsWebAuthConfig webAuthConfig;

    @Inject
    protected LoginPasswordLoginProvider loginPasswordLoginProvider;

    @Inject
    protected ThesisAuthProvider authProvider;

    /**
     * Log output from this provider is written under the ThesisLdapAuthProvider category, not
     * under this class.
     */
    protected Log log = LogFactory.getLog(ThesisLdapAuthProvider.class);

    @Override
    @Nullable
    public AuthenticationDetails login(Credentials credentials) throws LoginException {
        try {
            return super.login(credentials);
        } catch (LoginException e) {
            // supports admits only LoginPasswordCredentials types, so this cast relies on the
            // framework calling login only with credentials that supports accepted.
            String login = ((LoginPasswordCredentials)credentials).getLogin();
            if (ThesisActiveDirectoryHelper.isUserUseActiveDirectory(login)) {
                log.info(String.format("User with login %s can enter the system only through AD", login));
                // The localized message is a format string, and the login fills its placeholder.
                // The original LoginException is not attached as the cause.
                throw new LoginException(String.format(messages.getMessage(getClass(), "LoginException.InvalidLoginOrPassword",
                        ((LoginPasswordCredentials) credentials).getLocale()), login));
            }

            log.debug("Login using ldap failed, fallback to the standard login");
            // A failure here propagates as the final result; there is no further fallback.
            return loginPasswordLoginProvider.login(credentials);
        }
    }

    protected boolean authenticateInLdap(LoginPasswordCredentials credentials) throws LoginException {
        // Failure is reported only by the exception from authenticate, so reaching the next line
        // always means success.
        authProvider.authenticate(credentials.getLogin(), credentials.getPassword(), credentials.getLocale());
        return true;
    }

    @Override
    @Nonnull
    protected AuthenticationDetails loginMiddleware(@Nonnull Credentials credentials) throws LoginException {
        AuthenticationDetails authenticationDetails = super.loginMiddleware(credentials);
        // This runs only if super.loginMiddleware returned without throwing, so only logins that
        // passed the middleware are flagged for the AD-only check in login.
        ThesisActiveDirectoryHelper.setUserUseActiveDirectory(((TrustedClientCredentials) credentials).getLogin());
        return authenticationDetails;
    }

    @Override
    public boolean supports(@Nonnull Class<?> credentialsClass) {
        return webAuthConfig.getExternalAuthentication()
                && authProvider instanceof ThesisLdapAuthProvider
                && LoginPasswordCredentials.class.isAssignableFrom(credentialsClass);
    }
}
