/*
 * Logs admin in through AuthenticationService with the right and with a wrong password. The right
 * one yields a session whose login, roles and group come from the default data; the wrong one
 * throws LoginException.
 */
package com.telsaria.thesis.core;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.LoginException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** admin comes from the default-data scripts run at the first start on the empty database. */
class LoginTest {

    /**
     * Starts the shared core context so the beans exist before either test.
     */
    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void adminLogsInWithTheRightPassword() throws LoginException {
        AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);
        AuthenticationDetails details = authenticationService.login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH));
        assertEquals("admin", details.getSession().getUser().getLogin());
        // The session's roles are role names; Administrators and the Company group both come from
        // the default data.
        assertTrue(details.getSession().getRoles().contains("Administrators"));
        assertEquals("Company", details.getSession().getUser().getGroup().getName());
    }

    @Test
    void adminIsRefusedWithAWrongPassword() {
        AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);
        // Only the password differs from the first test, so the refusal is due to it alone.
        assertThrows(LoginException.class, () ->
                authenticationService.login(new LoginPasswordCredentials("admin", "wrong", Locale.ENGLISH)));
    }
}
