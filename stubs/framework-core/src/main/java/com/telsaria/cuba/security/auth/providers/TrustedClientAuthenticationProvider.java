/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;

import javax.inject.Inject;
import java.util.Locale;

/** Login of a trusted client tier as a user: the shared password is "cuba.trustedClientPassword". */
@org.springframework.stereotype.Component("cuba_TrustedClientAuthenticationProvider")
public class TrustedClientAuthenticationProvider extends AbstractAuthenticationProvider {

    @Inject
    public TrustedClientAuthenticationProvider(Persistence persistence, Messages messages) {
        super(persistence, messages);
    }

    @Override
    public AuthenticationDetails authenticate(Credentials credentials) throws LoginException {
        TrustedClientCredentials trusted = (TrustedClientCredentials) credentials;
        String login = trusted.getLogin();
        Locale locale = trusted.getLocale() == null ? messages.getTools().getDefaultLocale() : trusted.getLocale();

        String password = AppContext.getProperty("cuba.trustedClientPassword");
        if (password == null || password.isEmpty() || !password.equals(trusted.getTrustedClientPassword()))
            throw new LoginException(getInvalidCredentialsMessage(login, locale));

        checkUserCredentials(credentials);
        User user = loadUser(login, trusted.getParams());
        if (user == null)
            throw new LoginException(getInvalidCredentialsMessage(login, locale));

        return createSession(trusted, user, false);
    }

    @Override
    public boolean supports(Class<?> credentialsClass) {
        return TrustedClientCredentials.class.isAssignableFrom(credentialsClass);
    }
}
