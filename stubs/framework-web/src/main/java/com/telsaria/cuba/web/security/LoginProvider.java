/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security;

import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.global.LoginException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A way of logging in from the web tier. The connection asks the providers (Spring beans, in their order)
 * in turn; the first that supports the credentials' class logs in; null means "not mine, ask the next".
 */
public interface LoginProvider {

    @Nullable
    AuthenticationDetails login(@Nonnull Credentials credentials) throws LoginException;

    boolean supports(@Nonnull Class<?> credentialsClass);
}
