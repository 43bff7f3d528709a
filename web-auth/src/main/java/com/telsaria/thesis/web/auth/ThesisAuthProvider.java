/*
 * Contract for external providers that verify a login and raw password, rejecting via
 * LoginException.
 */
package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.security.global.LoginException;

import java.util.Locale;

public interface ThesisAuthProvider {
    String NAME = "thesis_authProvider";

    void authenticate(String login, String rawPassword, Locale loginLocale) throws LoginException;
}
