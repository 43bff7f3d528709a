/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.security.global.UserSession;

/** The result of a login. */
public interface AuthenticationDetails {
    UserSession getSession();
}
