/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.security.auth.AuthenticationManager;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.Locale;

/** {@link LoginService} of the core tier: the legacy login calls handed to the {@link AuthenticationManager}. */
@Service(LoginService.NAME)
public class LoginServiceBean implements LoginService {

    @Inject
    protected AuthenticationManager authenticationManager;

    @Override
    public UserSession loginTrusted(String login, String password, Locale locale) throws LoginException {
        return authenticationManager.login(new TrustedClientCredentials(login, password, locale)).getSession();
    }

    @Override
    public void logout() {
        authenticationManager.logout();
    }
}
