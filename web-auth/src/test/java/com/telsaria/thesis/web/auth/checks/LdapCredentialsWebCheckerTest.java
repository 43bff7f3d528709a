/*
 * Checks LdapCredentialsWebChecker's remember-me check against directory entries in different
 * account states. An active account and a login missing from the directory pass. A disabled
 * account, an expired account, one whose pwdLastSet is 0 and one whose password was set after the
 * token was created are refused with BadCredentialsException and a fixed message. The checker's
 * fields are set by hand and its data manager is a proxy, so no database is used.
 */
package com.telsaria.thesis.web.auth.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.auth.RememberMeCredentials;
import com.telsaria.cuba.security.entity.RememberMeToken;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.BadCredentialsException;
import com.telsaria.thesis.web.auth.LdapDirectory;
import com.telsaria.thesis.web.auth.ThesisLdapAuthProvider;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LdapCredentialsWebCheckerTest {

    /**
     * One day in milliseconds, used to place dates a day before or after now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private LdapDirectory directory;
    private LdapCredentialsWebChecker checker;
    private final RememberMeToken token = new RememberMeToken();

    @BeforeEach
    void setUp() throws Exception {
        directory = new LdapDirectory();
        Date now = new Date();
        // The token's creation time is the reference that the pwdLastSet values are compared with.
        token.setCreateTs(now);
        // A password set a day before the token was created, so it has not changed since.
        String setYesterday = "pwdLastSet: " + fileTime(now.getTime() - DAY);
        directory.addPerson("active", "p", setYesterday, "userAccountControl: 512", "accountExpires: 0");
        directory.addPerson("disabled", "p", setYesterday, "userAccountControl: 514");
        // Expired a day before now.
        directory.addPerson("expired", "p", setYesterday, "accountExpires: " + fileTime(now.getTime() - DAY));
        // A pwdLastSet of 0 is refused as a changed password, as the assertion below shows.
        directory.addPerson("mustchange", "p", "pwdLastSet: 0");
        // Set a day after the token was created, so it counts as changed since then.
        directory.addPerson("changedsince", "p", "pwdLastSet: " + fileTime(now.getTime() + DAY));

        checker = new LdapCredentialsWebChecker();
        // Fields are assigned directly because nothing injects them here; both config fields get
        // the same object.
        checker.webAuthConfig = AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class);
        checker.thesisWebAuthConfig = checker.webAuthConfig;
        checker.authProvider = new ThesisLdapAuthProvider();
        checker.timeSource = AppBeans.get(TimeSource.class);
        // Each call returns a new User when its LoadContext asks for users, and the token
        // otherwise, so every login finds a user and a token whatever the query.
        checker.dataManager = (DataManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DataManager.class}, (proxy, method, args) ->
                        ((LoadContext<?>) args[0]).getEntityClass() == User.class ? new User() : token);
        // Called only after all the fields above are set.
        checker.init();
    }

    @AfterEach
    void tearDown() {
        directory.close();
    }

    @Test
    void rememberMeLoginFollowsTheAccountStateInTheDirectory() throws Exception {
        checker.check(credentials("active"));
        // A login with no directory entry is not refused.
        checker.check(credentials("unknown-in-directory"));

        assertRefused("disabled", "The user account is disabled");
        // The messages contain a typographic apostrophe and are compared exactly.
        assertRefused("expired", "The user’s account has expired");
        assertRefused("mustchange", "The user’s password has changed");
        assertRefused("changedsince", "The user’s password has changed");
    }

    private void assertRefused(String login, String message) {
        BadCredentialsException e = assertThrows(BadCredentialsException.class, () -> checker.check(credentials(login)));
        assertEquals(message, e.getMessage());
    }

    private static RememberMeCredentials credentials(String login) {
        return new RememberMeCredentials(login, "token", Locale.ENGLISH);
    }

    /** Milliseconds since 1970 as 100-nanosecond ticks since 1601, as the directory keeps times. */
    private static long fileTime(long millis) {
        // For millis 0, (0 + 11644473600000) * 10000 = 116444736000000000 ticks.
        return (millis + 11644473600000L) * 10000;
    }
}
