/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.SystemUserCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import org.springframework.stereotype.Component;

import javax.inject.Inject;

/** Login of middleware code as a user by login alone (system credentials never come from clients). */
@Component("cuba_SystemAuthenticationProvider")
public class SystemAuthenticationProvider extends AbstractAuthenticationProvider {

    @Inject
    public SystemAuthenticationProvider(Persistence persistence, Messages messages) {
        super(persistence, messages);
    }

    @Override
    public AuthenticationDetails authenticate(Credentials credentials) throws LoginException {
        SystemUserCredentials system = (SystemUserCredentials) credentials;
        User user = loadUser(system.getLogin(), system.getParams());
        if (user == null)
            throw new LoginException("Unable to log in as system user " + system.getLogin() + ": no active user");
        return createSession(system, user, true);
    }

    @Override
    public boolean supports(Class<?> credentialsClass) {
        return SystemUserCredentials.class.isAssignableFrom(credentialsClass);
    }
}
