/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;

/** The middleware's legacy login API; implemented by the core tier. */
public interface LoginService {

    String NAME = "cuba_LoginService";

    /** Logs the user in as a trusted client (by the shared trusted-client password). */
    UserSession loginTrusted(String login, String password, Locale locale) throws LoginException;

    /** Logs the current session out. */
    void logout();
}
