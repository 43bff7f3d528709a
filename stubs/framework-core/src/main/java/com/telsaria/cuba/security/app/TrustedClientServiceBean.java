/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.sys.UserSessionManager;
import org.springframework.stereotype.Service;

import javax.inject.Inject;

/** {@link TrustedClientService}: the session of the system user ("cuba.jmxUserLogin") for the right trusted-client password. */
@Service(TrustedClientService.NAME)
public class TrustedClientServiceBean implements TrustedClientService {

    @Inject
    protected AuthenticationImpl authentication;

    @Inject
    protected UserSessionManager userSessionManager;

    @Override
    public UserSession getSystemSession(String trustedClientPassword) throws LoginException {
        String password = AppContext.getProperty("cuba.trustedClientPassword");
        if (password == null || password.isEmpty() || !password.equals(trustedClientPassword))
            throw new LoginException("Wrong trusted client password");
        return authentication.getSystemSession(null);
    }

    @Override
    public UserSession findSession(String trustedClientPassword, java.util.UUID sessionId) {
        String password = AppContext.getProperty("cuba.trustedClientPassword");
        if (password == null || password.isEmpty() || !password.equals(trustedClientPassword))
            throw new SecurityException("Wrong trusted client password");
        return userSessionManager.findSession(sessionId);
    }

    @Override
    public String healthCheck() {
        return "ok";
    }
}
