package com.telsaria.thesis.web.sys.security;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.auth.WebAuthConfig;
import com.telsaria.thesis.gui.sys.AnonymousSessionHolder;

import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The web tier's session for requests without a logged-in user (the external editor's callbacks): the
 * anonymous user logged in at the middleware as a trusted client. Each call logs in anew, since the
 * callers log the session out when done.
 */
@Component(WebAnonymousSessionHolder.NAME)
public class WebAnonymousSessionHolder implements AnonymousSessionHolder {

    public static final String NAME = "thesis_WebAnonymousSessionHolder";

    public static final String ANONYMOUS_LOGIN = "anonymous";

    @Inject
    protected AuthenticationService authenticationService;

    @Inject
    protected Configuration configuration;

    @Override
    public UserSession getSession() {
        String password = configuration.getConfig(WebAuthConfig.class).getTrustedClientPassword();
        try {
            return authenticationService.login(
                    new TrustedClientCredentials(ANONYMOUS_LOGIN, password, Locale.getDefault())).getSession();
        } catch (LoginException e) {
            throw new IllegalStateException("Unable to log in the anonymous user", e);
        }
    }
}
