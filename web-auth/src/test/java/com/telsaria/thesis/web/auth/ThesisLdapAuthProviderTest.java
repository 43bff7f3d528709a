/*
 * Runs ThesisLdapAuthProvider against the in-memory directory. The right password passes both with
 * the bare login and with the configured domain in front of it. A wrong password, an empty
 * password and a login with no entry each raise a LoginException.
 */
package com.telsaria.thesis.web.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.global.LoginException;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ThesisLdapAuthProviderTest {

    @Test
    void checksThePasswordAgainstTheDirectory() throws Exception {
        try (LdapDirectory directory = new LdapDirectory()) {
            directory.addPerson("jdoe", "right-password");
            // With domain CORP set, CORP\ in front of a login is cut off before the search, so the
            // prefixed login below finds the same entry.
            AppContext.setProperty("thesis.web.ldap.domain", "CORP");
            ThesisLdapAuthProvider provider = new ThesisLdapAuthProvider();

            provider.authenticate("jdoe", "right-password", Locale.ENGLISH);
            provider.authenticate("CORP\\jdoe", "right-password", Locale.ENGLISH);

            assertThrows(LoginException.class, () -> provider.authenticate("jdoe", "wrong-password", Locale.ENGLISH));
            // Refused by the empty-password check before any bind is made.
            assertThrows(LoginException.class, () -> provider.authenticate("jdoe", "", Locale.ENGLISH));
            assertThrows(LoginException.class, () -> provider.authenticate("nobody", "right-password", Locale.ENGLISH));
        }
    }
}
