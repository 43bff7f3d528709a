/*
 * Remember-me login provider, active when the cuba.web.rememberMeEnabled property is true or
 * unset, that runs every injected ThesisUserCredentialsWebChecker on the credentials before
 * calling the inherited remember-me login. A checker that throws LoginException stops the login
 * before the parent runs.
 */
package com.telsaria.thesis.web.security;

import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.RememberMeCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.security.providers.RememberMeLoginProvider;
import com.telsaria.thesis.web.auth.checks.ThesisUserCredentialsWebChecker;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

@ConditionalOnAppProperty(property = "cuba.web.rememberMeEnabled", value = "true", defaultValue = "true")
public class ThesisRememberMeLoginProvider extends RememberMeLoginProvider {

    @Nullable
    @Inject
    protected List<ThesisUserCredentialsWebChecker> thesisUserCredentialsWebCheckers;

    @Nullable
    @Override
    public AuthenticationDetails login(Credentials credentials) throws LoginException {
        // Credentials of any other type are rejected here with a ClassCastException rather than
        // being passed on to the checkers or the parent.
        if (!(credentials instanceof RememberMeCredentials)) {
            throw new ClassCastException("Credentials cannot be cast to RememberMeCredentials");
        }

        checkCredentials(credentials);
        return super.login(credentials);
    }

    protected void checkCredentials(Credentials credentials) throws LoginException {
        // The list is nullable: when no checker beans are injected, no check runs and the parent
        // login proceeds directly.
        if (thesisUserCredentialsWebCheckers != null) {
            for (ThesisUserCredentialsWebChecker checker : thesisUserCredentialsWebCheckers) {
                checker.check(credentials);
            }
        }
    }
}
