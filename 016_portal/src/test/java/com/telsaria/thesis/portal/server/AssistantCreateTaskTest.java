package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.UrlService;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A card created from the desktop assistant (CreateTask at /ws/assistant) answers the URL that opens it. */
class AssistantCreateTaskTest {

    @BeforeAll
    static void start() throws Exception {
        PortalTestServer.start();
    }

    @Test
    void aTaskCreatedFromTheAssistantAnswersTheUrlOfItsEditor() throws Exception {
        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        assertNotNull(sessionId);

        String body = PortalTestServer.soap("CreateTask", "<sessionId>" + sessionId + "</sessionId>"
                + "<metaName>tm$Task</metaName>"
                + "<values><value name=\"description\" type=\"STRING\">Call%20the%20bank</value></values>"
                + "<files/>");

        String url = PortalTestServer.responseText("CreateTask", body);
        assertNotNull(url, body);
        // the answer is the short link the core's numerator made for the editor's URL (<web app>/o?u=<number>)
        assertTrue(url.contains("/o?u="), url);
        UserSession session = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        String longUrl;
        try {
            longUrl = PortalTestServer.coreService(UrlService.class, UrlService.NAME).getLongUrlByShortUrl(url.substring(url.indexOf("/o?u=") + 5));
        } finally {
            AppContext.setSecurityContext(null);
        }
        assertTrue(longUrl.contains("/open?screen=tm$Task.edit&user=") && longUrl.contains("&item=tm$Task-"), url + " -> " + longUrl);
    }
}
