/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security.providers;

import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.security.LoginProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

/** Logs a user in by login and password at the middleware's AuthenticationService. */
@Component(LoginPasswordLoginProvider.NAME)
public class LoginPasswordLoginProvider implements LoginProvider, Ordered {

    public static final String NAME = "cuba_LoginPasswordLoginProvider";

    @Inject
    protected AuthenticationService authenticationService;

    @Nullable
    @Override
    public AuthenticationDetails login(@Nonnull Credentials credentials) throws LoginException {
        return authenticationService.login(credentials);
    }

    @Override
    public boolean supports(@Nonnull Class<?> credentialsClass) {
        return LoginPasswordCredentials.class.isAssignableFrom(credentialsClass);
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE - 100;
    }
}
