/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.auth;

import com.telsaria.cuba.security.global.LoginException;

import java.util.Locale;

import javax.servlet.Filter;

/**
 * The legacy external authentication provider of the web tier (bean "cuba_AuthProvider"): checks a login
 * and password against the external directory and filters the HTTP requests (single sign-on).
 */
public interface CubaAuthProvider extends Filter {

    String NAME = "cuba_AuthProvider";

    void authenticate(String login, String password, Locale messagesLocale) throws LoginException;
}
