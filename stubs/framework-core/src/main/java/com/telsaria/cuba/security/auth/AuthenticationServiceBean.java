/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.LoginException;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.UUID;

/** {@link AuthenticationService} of the core tier: logs in by the {@link AuthenticationManager}; system credentials are refused from clients. */
@Service(AuthenticationService.NAME)
public class AuthenticationServiceBean implements AuthenticationService {

    @Inject
    protected AuthenticationManager authenticationManager;

    @Override
    public AuthenticationDetails login(Credentials credentials) throws LoginException {
        if (credentials instanceof SystemUserCredentials)
            throw new LoginException("System credentials are accepted inside the core tier only");
        return authenticationManager.login(credentials);
    }

    @Override
    public void logout() {
        authenticationManager.logout();
    }

    @Override
    public com.telsaria.cuba.security.global.UserSession substituteUser(com.telsaria.cuba.security.entity.User substitutedUser) {
        com.telsaria.cuba.security.sys.UserSessionManager manager = com.telsaria.cuba.core.global.AppBeans.get(
                com.telsaria.cuba.security.sys.UserSessionManager.NAME);
        com.telsaria.cuba.security.global.UserSession current = com.telsaria.cuba.core.global.AppBeans.<
                com.telsaria.cuba.core.global.UserSessionSource>get(com.telsaria.cuba.core.global.UserSessionSource.NAME)
                .getUserSession();
        com.telsaria.cuba.security.global.UserSession session = manager.createSession(current, substitutedUser);
        // the session of the same id now holds the substituted user
        manager.storeSession(session);
        return session;
    }

    @Override
    public UUID getSessionId() {
        SecurityContext context = AppContext.getSecurityContext();
        return context == null ? null : context.getSessionId();
    }
}
