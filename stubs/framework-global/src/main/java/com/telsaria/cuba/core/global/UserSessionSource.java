/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;
import java.util.UUID;

/** The session of the current user. */
public interface UserSessionSource {

    String NAME = "cuba_UserSessionSource";

    boolean checkCurrentUserSession();

    UserSession getUserSession();

    UUID currentOrSubstitutedUserId();

    Locale getLocale();
}
