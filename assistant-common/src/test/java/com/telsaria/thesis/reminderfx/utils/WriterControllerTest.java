/*
 * Runs the controller against a JDK HttpServer on a free loopback port that answers each SOAP
 * request with a fixed body picked by a substring of the request; it can answer auth type, crypt
 * type, login and GetInfo requests. The first test loads two notifications and checks how they
 * become cards; the second checks how seen-card lists are kept per account. Both reuse the
 * WriterController singleton and clear its configs first, since state from an earlier test stays
 * in it.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.data.Cards;
import com.telsaria.thesis.reminderfx.data.UserCards;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WriterController against a small local endpoint answering like the portal's reminder service.
 */
class WriterControllerTest {

    static final String NS = "http://www.telsaria.com/schema/thesis/reminder";

    static HttpServer server;
    static String appUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back for appUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The config gives only the /app URL, so the assertions pass only if the client derives
        // this path from it.
        server.createContext("/app-portal/ws/assistant", exchange -> {
            String request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] bytes = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                    + answer(request) + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The exact byte length is sent, so the client reads a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        appUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Any other request gets an empty Body.
     */
    static String answer(String request) {
        if (request.contains("GetAuthTypeRequest")) {
            return "<GetAuthTypeResponse xmlns=\"" + NS + "\">STD</GetAuthTypeResponse>";
        } else if (request.contains("GetCryptTypeRequest")) {
            return "<GetCryptTypeResponse xmlns=\"" + NS + "\">SHA</GetCryptTypeResponse>";
        } else if (request.contains("LoginRequest")) {
            return "<LoginResponse xmlns=\"" + NS + "\">6f1c2b9e-0000-0000-0000-000000000002</LoginResponse>";
        } else if (request.contains("GetInfoRequest")) {
            return "<GetInfoResponse xmlns=\"" + NS + "\"><notifications>"
                    + notification("n-1", "2", "Contract 12") + notification("n-2", "10", "Invoice 7")
                    + "</notifications><countCardInfo>2</countCardInfo></GetInfoResponse>";
        }
        return "";
    }

    static String notification(String id, String status, String card) {
        // Builds one notification element: its id, the card id as "c-" plus that id, and the same
        // date, user and card URL for both.
        return "<notification id=\"" + id + "\" status=\"" + status + "\" activity=\"Task\">"
                + "<date>2026-12-01T10:15:00</date><description>Do null it</description>"
                + "<card id=\"c-" + id + "\" state=\"Started\"><description>" + card + "</description>"
                + "<url>http://thesis.example/app/open?screen=card</url></card>"
                + "<user id=\"u-1\"><login>jdoe</login><name>John Doe</name></user></notification>";
    }

    @Test
    void theServersNotificationsBecomeTheListedCardsAndRemovedOnesStayOut() throws Exception {
        WriterController controller = WriterController.getInstance();
        Config config = new Config();
        config.setUrl(appUrl);
        config.setLogin("jdoe");
        config.setPassword("Secret-1");
        config.setNumberConfig(1);
        // Drops configs left by earlier tests in the shared singleton.
        controller.getConfigs().clear();
        controller.getConfigs().add(config);
        controller.getReminderConfig().setSilentMod(false);
        // the user removed n-1 from the list before
        Card removed = new Card();
        removed.setId("n-1");
        removed.setNew(false);
        removed.setRemovedFromNotification(true);
        // Writes the removed n-1 record to the notification file, so the load that follows sees it
        // as already removed.
        XmlHelper.saveToXml(new Cards(new ArrayList<>(Collections.singletonList(removed))));

        controller.loadAllCards(true, 100, false);

        List<Card> cards = controller.getListOnlyCards();
        assertEquals(1, cards.size());
        Card card = cards.get(0);
        assertEquals("n-2", card.getId());
        assertEquals("c-n-2", card.getCardId());
        assertEquals("Invoice 7", card.getTheme());
        // The notification text "Do null it" is expected back as "Do it".
        assertEquals("Do it", card.getDescription());
        assertEquals("jdoe", card.getUserLogin());
        assertEquals(config.getCanonicalUrlString() + "/open?screen=card", card.getUrl());
        // The server's 2026-12-01T10:15:00 is stored as dd.MM.yyyy HH:mm.
        assertEquals("01.12.2026 10:15", card.getComingDate());
        assertTrue(card.isOverdue());
        assertTrue(card.isNew());
        assertEquals(cards, controller.getNewTasks());
        // The connection status map is keyed by the config's number as a string, "1" here.
        assertTrue(controller.getUrlStatusConnectMap().get("1"));
    }

    @Test
    void eachAccountGetsOneListOfSeenCards() throws Exception {
        WriterController controller = WriterController.getInstance();
        Config first = new Config();
        first.setUrl(appUrl);
        first.setLogin("jdoe");
        first.setNumberConfig(1);
        Config second = new Config();
        second.setUrl("http://127.0.0.1:1/app");
        second.setLogin("asmith");
        second.setNumberConfig(2);
        controller.getConfigs().clear();
        controller.getConfigs().add(first);
        controller.getConfigs().add(second);
        // the cards seen by the first account were kept before the second account was added
        UserCards seen = new UserCards();
        seen.setServerLogin("jdoe");
        seen.setUrl(first.getUrl());
        controller.getAlreadyLoadedCards().clear();
        controller.getAlreadyLoadedCards().add(seen);
        try {
            // Adds a list for each config without one, in config order, and keeps the existing
            // list object for the first account.
            controller.updateAlreadyLodadedUserCards();

            List<UserCards> lists = controller.getAlreadyLoadedCards();
            assertEquals(2, lists.size());
            assertSame(seen, lists.get(0));
            assertEquals("asmith", lists.get(1).getServerLogin());
            assertEquals(second.getUrl(), lists.get(1).getUrl());
        } finally {
            // Empties the shared lists so later tests start without them.
            controller.getAlreadyLoadedCards().clear();
        }
    }
}
