/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;

import javax.inject.Inject;
import java.util.Locale;

/** Login by login name and plain password, checked against the user's stored hash in sec$User. */
@org.springframework.stereotype.Component("cuba_LoginPasswordAuthenticationProvider")
public class LoginPasswordAuthenticationProvider extends AbstractAuthenticationProvider {

    @Inject
    protected PasswordEncryption passwordEncryption;

    @Inject
    public LoginPasswordAuthenticationProvider(Persistence persistence, Messages messages) {
        super(persistence, messages);
    }

    @Override
    public AuthenticationDetails authenticate(Credentials credentials) throws LoginException {
        LoginPasswordCredentials loginAndPassword = (LoginPasswordCredentials) credentials;
        String login = loginAndPassword.getLogin();
        Locale locale = loginAndPassword.getLocale() == null
                ? messages.getTools().getDefaultLocale()
                : loginAndPassword.getLocale();

        checkUserCredentials(credentials);
        User user = loadUser(login, loginAndPassword.getParams());
        if (user == null || !passwordEncryption.checkPassword(user, loginAndPassword.getPassword()))
            throw new LoginException(getInvalidCredentialsMessage(login, locale));

        return createSession(loginAndPassword, user, false);
    }

    @Override
    public boolean supports(Class<?> credentialsClass) {
        return LoginPasswordCredentials.class.isAssignableFrom(credentialsClass);
    }
}
