/*
 * Runs the post-tracking loader against an HTTP server that each test starts on a free local port.
 * The server's single handler records the request body and answers with the envelope and status
 * the test has set. Before each test the loader's URL property points at that server and an admin
 * session is installed; after each test the server, the property and the session are removed. The
 * tests check the request sent (the uppercased item id and ENG), the mapping of history records
 * into operations, sender, recipient and the received summary, and the empty summary when the
 * first record has no address or item data. A fault answered with status 500 must come out as the
 * loader's exception.
 */
package com.telsaria.thesis.core.app.russianpost;

import com.sun.net.httpserver.HttpServer;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.RussianPostLoaderService;
import com.telsaria.thesis.core.entity.PostTrackerOperation;
import com.telsaria.thesis.core.entity.PostTrackerSearchResult;
import com.telsaria.thesis.core.exception.RussianPostLoaderException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The office data frame's post tracking: the tracking service (SOAP 1.2, served on this machine) answers the item's
 * operations, which come back newest first with the summary of the first record; a refused login is the loader's
 * error.
 */
class RussianPostLoaderTest {

    /**
     * An envelope wrapper; String.format puts each test's body content in place of %s.
     */
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>%s</S:Body></S:Envelope>";

    private HttpServer server;
    /**
     * The last request body the handler saw; it is set on the server's thread and read on the test
     * thread.
     */
    private final AtomicReference<String> request = new AtomicReference<>();
    /**
     * Set by each test before the loader is called; the field is volatile because the handler
     * reads it on the server's thread.
     */
    private volatile String answer;
    /**
     * The HTTP status sent with the answer; it stays 200 unless a test changes it.
     */
    private volatile int status = 200;

    @BeforeEach
    void serve() throws Exception {
        CoreTestContext.start();
        // Port 0 lets the system choose a free port, which is read back below to build the URL; a
        // backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rtm34", exchange -> {
            request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // answer must be set before the loader is called, because the handler reads it for
            // every request.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
            // Sends the status with the exact body length and then the body; closing the stream
            // completes the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Points the loader's endpoint at this server's port; the property is cleared after each
        // test so that the next test's port is used.
        System.setProperty("thesis.russianPost.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rtm34");
        AuthenticationService authentication = AppBeans.get(AuthenticationService.NAME);
        // Calls through the service run under an admin session with an English locale.
        AppContext.setSecurityContext(new SecurityContext(authentication.login(
                new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
    }

    @AfterEach
    void stop() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
        System.clearProperty("thesis.russianPost.url");
        AppContext.setSecurityContext(null);
    }

    @Test
    void readsTheOperationsOfTheItem() throws RussianPostLoaderException {
        // Two records: a Reception with mass 2500 and sender and recipient, then a later Delivery
        // without mass or user parameters.
        answer = String.format(ENVELOPE, "<ns2:getOperationHistoryResponse xmlns:ns2=\"http://russianpost.org/operationhistory\""
                + " xmlns=\"http://russianpost.org/operationhistory/data\"><OperationHistoryData>"
                + record("101000", "Moscow 101000", "Reception", "2026-12-01T10:00:00.000+03:00", "2500", "ACME", "J. Doe")
                + record("190000", "Saint Petersburg 190000", "Delivery", "2026-12-03T12:00:00.000+03:00", null, null, null)
                + "</OperationHistoryData></ns2:getOperationHistoryResponse>");

        // The item id is passed in lower case.
        PostTrackerSearchResult result = AppBeans.get(RussianPostLoaderService.class).loadPostTrackInfo("ra123456789ru");

        // The request carries the id in upper case, so the loader normalises the id before sending
        // it.
        assertTrue(request.get().contains("RA123456789RU"), request.get());
        assertTrue(request.get().contains("ENG"), request.get());
        assertEquals("RA123456789RU", result.getItemId());
        // The summary is the first record's address description, a newline, then its item name:
        // "Moscow 101000" + "\n" + "Letter".
        assertEquals("Moscow 101000\nLetter", result.getReceived());
        // Sender and recipient come from the first record, the only one with user parameters.
        assertEquals("ACME", result.getSender());
        assertEquals("J. Doe", result.getRecipient());
        List<PostTrackerOperation> operations = result.getPostTrackerOperations();
        assertEquals(2, operations.size());
        // Operations come back newest first: the Delivery dated later comes before the Reception.
        assertEquals("Delivery", operations.get(0).getOperation());
        assertEquals("Reception", operations.get(1).getOperation());
        // The place zip code is taken from the address Index of the Reception record.
        assertEquals("101000", operations.get(1).getPlaceZipCode());
        // A mass of 2500 is read as a weight of 2.5, that is, divided by 1000.
        assertEquals(2.5, operations.get(1).getWeight());
    }

    @Test
    void aFirstRecordWithoutAddressAndItemGivesAnEmptySummary() throws RussianPostLoaderException {
        // A single record with operation parameters only: no address, item, date or user
        // parameters.
        answer = String.format(ENVELOPE, "<ns2:getOperationHistoryResponse xmlns:ns2=\"http://russianpost.org/operationhistory\""
                + " xmlns=\"http://russianpost.org/operationhistory/data\"><OperationHistoryData><historyRecord>"
                + "<OperationParameters><OperType><Id>1</Id><Name>Reception</Name></OperType></OperationParameters>"
                + "</historyRecord></OperationHistoryData></ns2:getOperationHistoryResponse>");

        PostTrackerSearchResult result = AppBeans.get(RussianPostLoaderService.class).loadPostTrackInfo("RA123456789RU");

        // A missing address and item give an empty string, not null.
        assertEquals("", result.getReceived());
        assertEquals("Reception", result.getPostTrackerOperations().get(0).getOperation());
    }

    @Test
    void aRefusedLoginIsTheLoadersError() {
        // A fault answer with status 500 whose reason and detail report an authorization failure.
        status = 500;
        answer = String.format(ENVELOPE, "<S:Fault><S:Code><S:Value>S:Sender</S:Value></S:Code>"
                + "<S:Reason><S:Text xml:lang=\"en\">Authorization failed</S:Text></S:Reason><S:Detail>"
                + "<AuthorizationFaultReason xmlns=\"http://russianpost.org/operationhistory/data\">wrong login</AuthorizationFaultReason>"
                + "</S:Detail></S:Fault>");

        // The fault must come out as RussianPostLoaderException (or a subclass), not as another
        // exception type.
        assertThrows(RussianPostLoaderException.class,
                () -> AppBeans.get(RussianPostLoaderService.class).loadPostTrackInfo("RA123456789RU"));
    }

    /**
     * Builds one historyRecord; a null mass leaves out the Mass element, and a null sender leaves
     * out the whole UserParameters block, recipient included.
     */
    private static String record(String index, String place, String operation, String date, String mass,
                                 String sender, String recipient) {
        // The item name is always "Letter", which is why the summary in the first test ends with
        // it.
        return "<historyRecord><AddressParameters><OperationAddress><Index>" + index + "</Index><Description>" + place
                + "</Description></OperationAddress></AddressParameters><ItemParameters><ComplexItemName>Letter"
                + "</ComplexItemName>" + (mass == null ? "" : "<Mass>" + mass + "</Mass>") + "</ItemParameters>"
                + "<OperationParameters><OperType><Id>1</Id><Name>" + operation + "</Name></OperType><OperDate>" + date
                + "</OperDate></OperationParameters>"
                + (sender == null ? "" : "<UserParameters><Sndr>" + sender + "</Sndr><Rcpn>" + recipient + "</Rcpn></UserParameters>")
                + "</historyRecord>";
    }
}
