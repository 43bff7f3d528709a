/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import java.io.Serializable;
import java.util.Locale;

/** What a user logs in with. */
public interface Credentials extends Serializable {

    String getUserIdentifier();

    Locale getLocale();
}
