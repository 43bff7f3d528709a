package com.telsaria.thesis.core.auth;

import com.telsaria.cuba.security.auth.AbstractCredentials;

import java.util.Locale;
import java.util.Map;

/**
 * Login by the login name and the plain hash of the password (the desktop assistant sends the password
 * encrypted; the portal decrypts and hashes it). Checked by the core's LoginPasswordHashAuthProvider.
 */
public class LoginPasswordHashCredentials extends AbstractCredentials {

    private static final long serialVersionUID = 1L;

    protected String passwordHash;

    public LoginPasswordHashCredentials(String login, String passwordHash, Locale locale, Map<String, Object> params) {
        super(login, locale, params);
        this.passwordHash = passwordHash;
    }

    public String getPasswordHash() {
        return passwordHash;
    }
}
