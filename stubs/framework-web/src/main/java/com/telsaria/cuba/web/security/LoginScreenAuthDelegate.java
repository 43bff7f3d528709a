/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security;

import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.RememberMeCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.Connection;
import com.telsaria.cuba.web.WebConfig;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * What the login screen does with the user's input: logs in through the App's connection (the login
 * providers, in the end the middleware's AuthenticationService) and keeps the remember-me cookies.
 */
public class LoginScreenAuthDelegate implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COOKIE_REMEMBER_ME = "rememberMe";
    public static final String COOKIE_LOGIN = "rememberMe.Login";
    public static final String COOKIE_PASSWORD = "rememberMe.Password";

    @Inject
    protected WebConfig webConfig;

    @Inject
    protected GlobalConfig globalConfig;

    protected App app;
    protected Connection connection;

    /** Binds the delegate to the App of the current session. */
    @javax.annotation.PostConstruct
    protected void bindApp() {
        if (App.isBound()) {
            app = App.getInstance();
            connection = app.getConnection();
        }
    }

    /** Logs the user in by login and password. */
    public void doLogin(String login, String password, Locale locale, Map<String, Object> params)
            throws LoginException {
        bindApp();
        connection.login(new LoginPasswordCredentials(login, password, locale, params));
    }

    /** Logs the user in by the remember-me token the cookies kept from an earlier login. */
    public void doRememberMeLogin(String login, String rememberMeToken, Locale locale) throws LoginException {
        bindApp();
        connection.login(new RememberMeCredentials(login, rememberMeToken, locale));
    }

    /** After a login with "remember me": keeps the login in the cookies; otherwise drops them. */
    public void setRememberMeCookies(String login) {
        if (connection.isAuthenticated() && webConfig.getRememberMeEnabled()) {
            int expiration = globalConfig.getRememberMeExpirationTimeoutSec();
            app.addCookie(COOKIE_REMEMBER_ME, Boolean.TRUE.toString(), expiration);
            app.addCookie(COOKIE_LOGIN, login, expiration);
        } else {
            resetRememberCookies();
        }
    }

    public void resetRememberCookies() {
        app.removeCookie(COOKIE_REMEMBER_ME);
        app.removeCookie(COOKIE_LOGIN);
        app.removeCookie(COOKIE_PASSWORD);
    }

    /** What the user typed in the login window, carried over when the window is made anew. */
    public static class AuthInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        protected final String login;
        protected final String password;
        protected final boolean rememberMe;

        public AuthInfo(String login, String password, boolean rememberMe) {
            this.login = login;
            this.password = password;
            this.rememberMe = rememberMe;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        public boolean getRememberMe() {
            return rememberMe;
        }
    }
}
