package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.workflow.core.entity.CardInfo;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The assistant's new notifications (GetInfo) are those the core keeps for the user; one removed is no longer listed. */
class AssistantNotificationsTest {

    @BeforeAll
    static void start() throws Exception {
        PortalTestServer.start();
    }

    @Test
    void aNotificationMadeThroughTheCoreIsListed() throws Exception {
        String description = "Notification " + UUID.randomUUID();
        AuthenticationService authenticationService = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME);
        UserSession session = authenticationService.login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        CardInfo cardInfo;
        try {
            cardInfo = new CardInfo();
            cardInfo.setUser(session.getUser());
            cardInfo.setType(1);
            cardInfo.setDescription(description);
            PortalTestServer.coreService(DataService.class, DataService.NAME).commit(new CommitContext(cardInfo));
        } finally {
            AppContext.setSecurityContext(null);
        }

        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login("admin", DigestUtils.md5Hex("admin"))));
        assertNotNull(sessionId);
        String body = PortalTestServer.soap("GetInfo", "<sessionId>" + sessionId + "</sessionId>"
                + "<firstCardInfoNumber>0</firstCardInfoNumber><maxCardCount>100</maxCardCount>");
        assertTrue(body.contains("<description>" + description), body);
        assertTrue(body.contains("<login>admin</login>"), body);

        // "remove" from the assistant: the core marks it deleted and leaves it out of the next GetInfo
        String removed = PortalTestServer.soap("RemoveCardInfo", "<sessionId>" + sessionId + "</sessionId>"
                + "<cardInfoId>" + cardInfo.getId() + "</cardInfoId>");
        assertTrue(removed.matches("(?s).*isSuccess[^>]*>true<.*"), removed);
        body = PortalTestServer.soap("GetInfo", "<sessionId>" + sessionId + "</sessionId>"
                + "<firstCardInfoNumber>0</firstCardInfoNumber><maxCardCount>100</maxCardCount>");
        assertFalse(body.contains("<description>" + description), body);
    }
}
