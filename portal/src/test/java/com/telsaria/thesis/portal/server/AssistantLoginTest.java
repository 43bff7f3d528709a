/*
 * Exercises the assistant's SOAP calls at the portal: GetCryptType, Login, Echo and
 * GetMaxFileSize. Login bodies come from the static login helper, which the other assistant tests
 * also use, so its element order, fixed locale and fixed address are shared by all of them. One
 * test creates a user at the core. The web tier's password module is set on AppContext only while
 * that user's hash is computed and committed, and the user then logs in from the assistant side
 * with a plain MD5 hash.
 */
package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.app.ConfigStorageService;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.global.PasswordEncryptionImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.TsUser;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The desktop assistant's login at the portal's /ws/assistant: the password hashed as GetCryptType says. */
class AssistantLoginTest {

    @BeforeAll
    static void start() throws Exception {
        PortalTestServer.start();
    }

    @Test
    void adminGetsASessionWithThePasswordHashedAsTheCryptTypeSays() throws Exception {
        // GetCryptType takes an empty body. Its answer must be MD5, which is why every Login here
        // hashes with DigestUtils.md5Hex.
        String cryptType = PortalTestServer.responseText("GetCryptType", PortalTestServer.soap("GetCryptType", ""));
        assertEquals("MD5", cryptType);

        String body = PortalTestServer.soap("Login", login("admin", DigestUtils.md5Hex("admin")));
        String sessionId = PortalTestServer.responseText("Login", body);
        assertNotNull(sessionId, body);
        // UUID.fromString throws on text that is not shaped as a UUID, so a malformed session id
        // fails the test here.
        UUID.fromString(sessionId);
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        String body = PortalTestServer.soap("Login", login("admin", DigestUtils.md5Hex("wrong")));
        // A refused login has no Login response text. The body is passed as the message and must
        // contain a SOAP Fault.
        assertNull(PortalTestServer.responseText("Login", body), body);
        assertTrue(body.contains("Fault"), body);
    }

    /**
     * A user made in the web client (its user editor keeps the hash of the web tier's password module and that
     * module's method) logs in from the assistant, which sends the hash GetCryptType names.
     */
    @Test
    void aUserMadeInTheWebClientLogsIn() throws Exception {
        Properties web = new Properties();
        // The path is relative to the working directory and reads the web module's properties from
        // the source tree, so the tests must run from a sibling module directory such as portal.
        try (InputStream in = Files.newInputStream(Paths.get("../web/src/main/resources/com/telsaria/thesis/web/web-app.properties"))) {
            web.load(in);
        }
        AuthenticationService authenticationService = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME);
        UserSession admin = authenticationService.login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        TsUser user = new TsUser();
        // The fresh entity id gives each run its own login: "clerk" plus the first eight
        // characters of the id.
        String login = "clerk" + user.getId().toString().substring(0, 8);
        user.setLogin(login);
        user.setLoginLowerCase(login);
        user.setName(login);
        user.setActive(true);
        user.setGroup(admin.getUser().getGroup());
        // The web tier's module name is put on AppContext while PasswordEncryptionImpl hashes the
        // password. It is reset to null in finally, so later code sees no such property.
        AppContext.setProperty("cuba.passwordEncryptionModule", web.getProperty("cuba.passwordEncryptionModule"));
        AppContext.setSecurityContext(new SecurityContext(admin));
        try {
            PasswordEncryption webEncryption = new PasswordEncryptionImpl();
            // The hash is made from the user's id and "secret", and the module's method name is
            // stored on the user next to it.
            user.setPassword(webEncryption.getPasswordHash(user.getId(), "secret"));
            user.setPasswordEncryption(webEncryption.getHashMethod());
            PortalTestServer.coreService(DataService.class, DataService.NAME).commit(new CommitContext(user));
        } finally {
            AppContext.setSecurityContext(null);
            AppContext.setProperty("cuba.passwordEncryptionModule", null);
        }

        // The portal still names MD5 although this user's hash came from the web module. The login
        // below therefore succeeds only if an MD5 hash from the assistant is accepted for such a
        // user.
        assertEquals("MD5", PortalTestServer.responseText("GetCryptType", PortalTestServer.soap("GetCryptType", "")));
        String body = PortalTestServer.soap("Login", login(login, DigestUtils.md5Hex("secret")));
        assertNotNull(PortalTestServer.responseText("Login", body), body);
    }

    /** The assistant's availability check after a failed call: it waits for two echoes in a row. */
    @Test
    void theAvailabilityCheckIsEchoed() throws Exception {
        // The Echo answer must be the very text sent, "checkAvailability".
        assertEquals("checkAvailability", PortalTestServer.responseText("Echo", PortalTestServer.soap("Echo", "checkAvailability")));
    }

    /**
     * The assistant's upload limit is the one System settings stores (ClientConfig's cuba.client.maxUploadSizeMb, kept
     * by the core), also when the portal was asked before it was changed.
     */
    @Test
    void getMaxFileSizeAnswersTheLimitStoredLast() throws Exception {
        // The earlier value may be anything. Choosing the other of 30 and 25 guarantees a change:
        // 30 gives 25, and any other value gives 30.
        String before = PortalTestServer.responseText("GetMaxFileSize", PortalTestServer.soap("GetMaxFileSize", ""));
        String limit = "30".equals(before) ? "25" : "30";
        // Stored straight at the core. The next GetMaxFileSize must answer this new value, not the
        // one the portal answered just before.
        PortalTestServer.coreService(ConfigStorageService.class, ConfigStorageService.NAME)
                .setDbProperty("cuba.client.maxUploadSizeMb", limit);
        assertEquals(limit, PortalTestServer.responseText("GetMaxFileSize", PortalTestServer.soap("GetMaxFileSize", "")));
    }

    /**
     * Builds the inner elements of the Login call. The locale is fixed to en and the address to
     * the loopback address.
     */
    static String login(String login, String passwordHash) {
        return "<login>" + login + "</login><password>" + passwordHash + "</password><locale>en</locale>"
                + "<address>127.0.0.1</address>";
    }
}
