/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;

/** Sessions for trusted client tiers that know the shared trusted-client password; implemented by the core tier. */
public interface TrustedClientService {

    String NAME = "cuba_TrustedClientService";

    /** The system session, for a caller that gives the right trusted-client password. */
    UserSession getSystemSession(String trustedClientPassword) throws LoginException;

    /** The session of that id, for a caller that gives the right trusted-client password; null when there is none. */
    UserSession findSession(String trustedClientPassword, java.util.UUID sessionId);

    /** Answers when the middleware is reachable; throws otherwise. */
    String healthCheck();
}
