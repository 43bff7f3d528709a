/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.sys.UserSessionManager;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;

/** {@link AuthenticationManager} over the {@link AuthenticationProvider} beans, in their Spring order. */
@Component(AuthenticationManager.NAME)
public class AuthenticationManagerBean implements AuthenticationManager {

    @Inject
    protected List<AuthenticationProvider> providers;

    @Inject
    protected UserSessionManager userSessionManager;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public AuthenticationDetails authenticate(Credentials credentials) throws LoginException {
        List<AuthenticationProvider> ordered = new ArrayList<>(providers);
        AnnotationAwareOrderComparator.sort(ordered);
        for (AuthenticationProvider provider : ordered) {
            if (!provider.supports(credentials.getClass()))
                continue;
            AuthenticationDetails details = provider.authenticate(credentials);
            if (details != null)
                return details;
        }
        throw new LoginException("Unable to log in: unsupported credentials "
                + credentials.getClass().getSimpleName());
    }

    @Override
    public AuthenticationDetails login(Credentials credentials) throws LoginException {
        // This stub publishes no authentication or login events here, unlike the framework, which
        // notifies its listeners around this step.
        AuthenticationDetails details = authenticate(credentials);
        userSessionManager.storeSession(details.getSession());
        return details;
    }

    @Override
    public void logout() {
        if (!userSessionSource.checkCurrentUserSession())
            return;
        UserSession session = userSessionSource.getUserSession();
        userSessionManager.removeSession(session);
        AppContext.setSecurityContext(null);
    }
}
