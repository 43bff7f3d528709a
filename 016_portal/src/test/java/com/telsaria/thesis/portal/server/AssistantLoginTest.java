package com.telsaria.thesis.portal.server;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
        String cryptType = PortalTestServer.responseText("GetCryptType", PortalTestServer.soap("GetCryptType", ""));
        assertEquals("MD5", cryptType);

        String body = PortalTestServer.soap("Login", login("admin", DigestUtils.md5Hex("admin")));
        String sessionId = PortalTestServer.responseText("Login", body);
        assertNotNull(sessionId, body);
        UUID.fromString(sessionId);
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        String body = PortalTestServer.soap("Login", login("admin", DigestUtils.md5Hex("wrong")));
        assertNull(PortalTestServer.responseText("Login", body), body);
        assertTrue(body.contains("Fault"), body);
    }

    /** The assistant's availability check after a failed call: it waits for two echoes in a row. */
    @Test
    void theAvailabilityCheckIsEchoed() throws Exception {
        assertEquals("checkAvailability", PortalTestServer.responseText("Echo", PortalTestServer.soap("Echo", "checkAvailability")));
    }

    static String login(String login, String passwordHash) {
        return "<login>" + login + "</login><password>" + passwordHash + "</password><locale>en</locale>"
                + "<address>127.0.0.1</address>";
    }
}
