/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.security.global.LoginException;

import javax.annotation.Nullable;

/** Checks one kind of credentials; the {@link AuthenticationManager} asks the providers by their order. */
public interface AuthenticationProvider {

    /** The details of the login, or null where this provider leaves the credentials to the next one. */
    @Nullable
    AuthenticationDetails authenticate(Credentials credentials) throws LoginException;

    boolean supports(Class<?> credentialsClass);
}
