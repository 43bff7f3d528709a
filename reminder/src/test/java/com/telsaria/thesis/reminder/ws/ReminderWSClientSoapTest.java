/*
 * Runs ReminderWSClient against an in-process JDK HttpServer that parses each SOAP request,
 * records its body element by local name and its namespace, and returns a fixed reply for each
 * request type. startServer generates an RSA key pair, starts the server on a free port and points
 * the client from getInstance at it, so every test goes through the same client. Each test sets
 * authType to pick the login flavour and then inspects the recorded requests to check what the
 * client actually sent.
 */
package com.telsaria.thesis.reminder.ws;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.ws.generated.NotificationType;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SOAP client against a small local endpoint that answers like the portal's reminder service.
 */
class ReminderWSClientSoapTest {

    static final String NS = "http://www.telsaria.com/schema/thesis/reminder";

    static HttpServer server;
    static KeyPair keyPair;
    /**
     * Volatile because the server thread reads it while the tests write it; the tests use "STD"
     * for standard login and "AD" for domain login.
     */
    static volatile String authType = "STD";
    /** request elements received, by local name */
    static final Map<String, Element> requests = new ConcurrentHashMap<>();
    /**
     * Holds the namespace of every request body in arrival order; access is synchronized on the
     * list itself because the server thread appends while a test reads.
     */
    static final List<String> namespaces = new ArrayList<>();

    static ReminderWSClient client;

    @BeforeAll
    static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key with PKCS#1 padding leaves enough room for the short password encrypted
        // in the domain test.
        generator.initialize(1024);
        keyPair = generator.genKeyPair();

        // Port 0 lets the OS choose a free port, which is read back when the client URL is built;
        // a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The client is given only the base URL ending in /app, so it must derive this service
        // path from that base for any request to arrive here.
        server.createContext("/app-portal/ws/assistant", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String reply;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
                // Takes the first element child of Body, whatever its name, as the request;
                // firstElement skips the whitespace text nodes in between.
                Element request = firstElement(firstElement(envelope, "Body"), null);
                // A later request of the same type replaces the earlier one, so assertions always
                // see the last one sent.
                requests.put(request.getLocalName(), request);
                synchronized (namespaces) {
                    namespaces.add(request.getNamespaceURI());
                }
                reply = answer(request.getLocalName());
            } catch (Exception e) {
                // Parse failures are rethrown as IOException because that is the only checked
                // exception the handler may throw.
                throw new java.io.IOException(e);
            }
            byte[] bytes = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                    + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // Sends the exact body length up front; a length of 0 would mean chunked transfer
            // instead, but even an empty reply is wrapped in the envelope.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        // This is the same instance the message sender reads its config from, so the config set
        // here also decides how connections are made.
        client = ReminderWSClient.getInstance();
        Config config = new Config();
        config.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        config.setLogin("jdoe");
        config.setPassword("Secret-1");
        config.setDomain("");
        client.setConfig(config);
        client.init();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static Element firstElement(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // A null localName matches any element, which is how the first child of Body is
            // picked.
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    static String text(String request, String child) {
        // Throws NullPointerException if the request or the child element was never received,
        // which fails the calling test at that point.
        return firstElement(requests.get(request), child).getTextContent();
    }

    static String answer(String request) {
        switch (request) {
            case "GetAuthTypeRequest":
                // authType is read when the reply is built, so a test must set it before calling
                // login.
                return "<GetAuthTypeResponse xmlns=\"" + NS + "\">" + authType + "</GetAuthTypeResponse>";
            case "GetCryptTypeRequest":
                return "<GetCryptTypeResponse xmlns=\"" + NS + "\">SHA</GetCryptTypeResponse>";
            case "GetPublicKeyRequest":
                return "<GetPublicKeyResponse xmlns=\"" + NS + "\">"
                        + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "</GetPublicKeyResponse>";
            case "LoginRequest":
                return "<LoginResponse xmlns=\"" + NS + "\">6f1c2b9e-0000-0000-0000-000000000001</LoginResponse>";
            case "LoadListEntitiesRequest":
                return "<LoadListEntitiesResponse xmlns=\"" + NS + "\"><entity id=\"u-1\" url=\"\"><fields><field>"
                        + "<name>id</name><type>uuid</type><value>u-1</value></field></fields></entity></LoadListEntitiesResponse>";
            case "GetInfoRequest":
                return "<GetInfoResponse xmlns=\"" + NS + "\"><notifications>"
                        + "<notification id=\"n-1\" status=\"2\" activity=\"Comment\">"
                        + "<date>2026-12-01T10:15:00</date><description>New comment</description>"
                        + "<card id=\"c-1\" state=\"Started\" finishDatePlan=\"2026-12-20T18:00:00\"><description>Contract 12</description>"
                        + "<url>http://127.0.0.1/app/open?screen=df$Contract.edit</url></card>"
                        + "<user id=\"u-1\"><login>jdoe</login><name>John Doe</name></user>"
                        + "</notification></notifications><countCardInfo>7</countCardInfo></GetInfoResponse>";
            default:
                // LogoutRequest: the portal answers with an empty body
                return "";
        }
    }

    @Test
    void standardLoginSendsShaHashOfPassword() {
        authType = "STD";
        client.login();

        assertEquals("jdoe", text("LoginRequest", "login"));
        // Standard login must send the bare SHA-1 hex of the password, matching the SHA crypt type
        // this server answers, with no login mixed into the hash.
        assertEquals(DigestUtils.sha1Hex("Secret-1"), text("LoginRequest", "password"));
        assertEquals("6f1c2b9e-0000-0000-0000-000000000001", ReminderWSClient.getSessionId());
        client.logout();
    }

    @Test
    void domainLoginSendsPasswordEncryptedWithServersPublicKey() throws Exception {
        authType = "AD";
        try {
            client.login();
        } finally {
            authType = "STD";
        }

        // Decrypting with the private half proves the client used the served public key, this
        // exact cipher and Base64 text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        String sent = text("LoginRequest", "password");
        assertEquals("Secret-1", new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
        client.logout();
    }

    @Test
    void getInfoSendsRequestInServiceNamespaceAndReadsNotifications() throws Exception {
        // Relies on authType being STD, which the domain test restores in its finally block.
        client.login();
        List<NotificationType> notifications = client.getInfo();
        client.logout();

        assertEquals("6f1c2b9e-0000-0000-0000-000000000001", text("GetInfoRequest", "sessionId"));
        synchronized (namespaces) {
            // Checks every request recorded so far, from all tests, not just GetInfo, for the
            // service namespace.
            assertTrue(namespaces.stream().allMatch(NS::equals), namespaces.toString());
        }
        assertEquals(1, notifications.size());
        NotificationType notification = notifications.get(0);
        assertEquals("n-1", notification.getId());
        assertEquals("Comment", notification.getActivity());
        assertEquals("New comment", notification.getDescription());
        assertEquals(2026, notification.getDate().getYear());
        assertEquals("c-1", notification.getCard().getId());
        assertEquals("Contract 12", notification.getCard().getDescription());
        assertEquals("jdoe", notification.getUser().getLogin());
        assertEquals("John Doe", notification.getUser().getName());
        // The count is not returned by getInfo; it is read from the per-server info looked up by
        // the canonical URL, where the reply's countCardInfo must have been stored.
        assertEquals(7, client.getServerInfoByUrl(client.getConfig().getCanonicalUrlString()).getCountAllNotifications());
    }
}
