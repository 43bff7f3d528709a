/*
 * Reuses the LDAP checker's credential verification, but switches it on only when external
 * authentication and remember-me verification are both enabled and the parent's provider is a
 * JespaAuthProvider.
 */
package com.telsaria.thesis.web.auth.checks;

import com.telsaria.thesis.web.auth.JespaAuthProvider;

import org.springframework.stereotype.Component;

@Component("thesis_JespaCredentialsWebChecker")
public class JespaCredentialsWebChecker extends LdapCredentialsWebChecker {

    @Override
    protected boolean isActive() {
        return webAuthConfig.getExternalAuthentication()
                && webAuthConfig.getExternalAuthenticationRememberMeVerification()
                && authProvider instanceof JespaAuthProvider;
    }
}
