/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.RememberMeCredentials;
import com.telsaria.cuba.security.entity.RememberMeToken;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;

import javax.inject.Inject;
import java.util.Locale;

/** Login by the remember-me token a login handed out (sec$RememberMeToken of that user), instead of the password. */
@org.springframework.stereotype.Component("cuba_RememberMeAuthenticationProvider")
public class RememberMeAuthenticationProvider extends AbstractAuthenticationProvider {

    @Inject
    public RememberMeAuthenticationProvider(Persistence persistence, Messages messages) {
        super(persistence, messages);
    }

    @Override
    public AuthenticationDetails authenticate(Credentials credentials) throws LoginException {
        RememberMeCredentials rememberMe = (RememberMeCredentials) credentials;
        Locale locale = rememberMe.getLocale() == null
                ? messages.getTools().getDefaultLocale() : rememberMe.getLocale();

        checkUserCredentials(credentials);
        User user = loadUser(rememberMe.getLogin(), rememberMe.getParams());
        boolean tokenFound = user != null && !persistence.callInTransaction(em ->
                em.createQuery("select rt from sec$RememberMeToken rt where rt.token = :token and rt.user.id = :userId",
                        RememberMeToken.class)
                        .setParameter("token", rememberMe.getRememberMeToken())
                        .setParameter("userId", user.getId())
                        .getResultList()).isEmpty();
        if (!tokenFound)
            throw new LoginException(getInvalidCredentialsMessage(rememberMe.getLogin(), locale));

        return createSession(rememberMe, user, false);
    }

    @Override
    public boolean supports(Class<?> credentialsClass) {
        return RememberMeCredentials.class.isAssignableFrom(credentialsClass);
    }
}
