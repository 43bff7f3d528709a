/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import javax.annotation.Nullable;

/** Runs code of the middleware (schedulers, JMX, listeners) under a system user's security context. */
public interface Authentication {

    String NAME = "cuba_Authentication";

    /** Sets a security context of the JMX user ({@code cuba.jmxUserLogin}, default {@code admin}). */
    void begin();

    /** Sets a security context of the given user, or of the JMX user where login is null. */
    void begin(@Nullable String login);

    /** Puts back the security context that was set before the matching {@link #begin()}. */
    void end();
}
