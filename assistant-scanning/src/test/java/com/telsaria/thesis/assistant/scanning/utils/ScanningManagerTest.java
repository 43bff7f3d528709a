/*
 * Runs a two-page scan end to end against an in-process HttpServer that acts as both the upload
 * service and the portal. The server's handlers put what they receive on two queues. The test
 * fires the window's add button twice, fills in the name and type, and presses send. It then takes
 * one upload and one status off the queues with time limits and checks their exact content.
 */
package com.telsaria.thesis.assistant.scanning.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telsaria.thesis.assistant.scanning.objects.IdValue;

import java.awt.Component;
import java.awt.Container;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scanning as the web page asks for it through the assistant's bridge: the test plays the user in
 * the scanning window and the server that receives the pages and the status.
 */
class ScanningManagerTest {

    /**
     * Captures the names of multipart fields that are "img" followed by digits, such as img0.
     */
    private static final Pattern PART = Pattern.compile("name=\"(img\\d+)\"");
    /**
     * Captures the status name and the status value, with an optional namespace prefix on each. A
     * self-closing value leaves group 2 null. DOTALL lets the greedy .* span line breaks.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<(?:\\w+:)?statusName>([^<]*)<.*<(?:\\w+:)?statusValue(?:/>|>([^<]*)<)", Pattern.DOTALL);

    /**
     * The server binds to port 0, so the operating system picks a free port. The URLs are built
     * from getAddress().getPort().
     */
    private static HttpServer server;
    /**
     * Each entry is one upload request: its query string first, then the image field names in body
     * order.
     */
    private static final BlockingQueue<List<String>> uploads = new LinkedBlockingQueue<>();
    /**
     * Each entry is "name=value", with an empty value when the value element is self-closing.
     */
    private static final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    @BeforeAll
    static void setUp() throws Exception {
        // As the assistant does: JavaFX stays up between its windows.
        Platform.setImplicitExit(false);
        // A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps every byte to one char, so binary image bytes decode without errors
            // and the ASCII field names stay matchable.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            List<String> parts = new ArrayList<>();
            parts.add(exchange.getRequestURI().getQuery());
            Matcher m = PART.matcher(body);
            while (m.find()) {
                parts.add(m.group(1));
            }
            try {
                // Answer after the progress dialog is up, as a real upload would.
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            // The document id returned in this header should appear in the documentInfo status
            // checked at the end.
            exchange.getResponseHeaders().add("documentId", "doc-42");
            // Length -1 sends the status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // The record is queued only after the response is closed, so the test sees the upload
            // once the client has its answer.
            uploads.add(parts);
        });
        server.createContext("/app-portal/ws/assistant", exchange -> {
            Matcher m = STATUS.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) {
                statuses.add(m.group(1) + "=" + (m.group(2) == null ? "" : m.group(2)));
            }
            // Every status request gets 500 with no body, and the test only inspects what arrived.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    /**
     * Polls every 100 ms for up to 600 rounds (about 60 s), then asserts the condition once more
     * so a timeout fails with the given message.
     */
    private static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Depth-first search of the Swing tree. Returns the scene of the first JFXPanel that has one,
     * or null.
     */
    private static Scene sceneOf(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JFXPanel && ((JFXPanel) component).getScene() != null) {
                return ((JFXPanel) component).getScene();
            }
            if (component instanceof Container && sceneOf((Container) component) != null) {
                return sceneOf((Container) component);
            }
        }
        return null;
    }

    @Test
    void scansTwoPagesAndSendsThemToTheServer() throws Exception {
        // The URLs point at the test server's real port. "/upload" gets the pages and the
        // assistant path gets the status.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> params = new HashMap<>();
        params.put("locale", "en");
        params.put("serviceUrl", base + "/upload");
        params.put("appUrl", base + "/app-portal/ws/assistant");
        params.put("sessionId", "sid");
        params.put("defaultNameScanner", "blank page scanner@localhost");
        params.put("attachmentTypeName", "df$AttachmentType");
        params.put("defaultAttachmentTypeId", "type-1");

        ScanningManager manager = ScanningManager.getInstance();
        // No-op callbacks, set before initMainFields and showScanningWindow in this order.
        manager.setOnSuccessCommand(command -> { });
        manager.setOnCloseCommand(command -> { });
        manager.initMainFields(params);
        manager.showScanningWindow();

        // The previews sit in a scroll pane, which shows its content once the window is laid out.
        waitUntil(() -> manager.getCurrentJFrame() != null && sceneOf(manager.getCurrentJFrame().getContentPane()) != null
                && sceneOf(manager.getCurrentJFrame().getContentPane()).lookup("#previews") != null,
                "scanning window did not open");
        // The condition waited for above guarantees that this scene and its previews pane exist.
        Scene window = sceneOf(manager.getCurrentJFrame().getContentPane());
        FlowPane previews = (FlowPane) window.lookup("#previews");
        // Each round fires the add button on the FX thread and waits until the preview count
        // reaches the round number, 1 and then 2. The local copy pages is needed because the
        // lambda can only capture effectively final values.
        for (int page = 1; page <= 2; page++) {
            Platform.runLater(() -> ((Button) window.lookup("#addButton")).fire());
            int pages = page;
            waitUntil(() -> previews.getChildren().size() == pages, "page " + page + " was not scanned");
        }

        // The uuid equals the defaultAttachmentTypeId parameter, "type-1", which the status at the
        // end carries.
        IdValue type = new IdValue();
        type.setUuid("type-1");
        type.setCaption("Scan");
        // JavaFX controls must be changed on the FX thread, so the name, the type and the send
        // press are queued with runLater.
        Platform.runLater(() -> {
            ((TextField) window.lookup("#nameTextField")).setText("Contract");
            ((ComboBox<IdValue>) window.lookup("#typeComboBox")).setValue(type);
            ((Button) window.lookup("#sendButton")).fire();
        });

        List<String> upload = uploads.poll(60, TimeUnit.SECONDS);
        assertNotNull(upload, "the pages were not sent");
        // Two scanned pages should arrive as fields img0 and img1, after a query carrying the
        // session, the name and the .pdf extension.
        assertEquals(List.of("sid=sid&name=Contract&ext=.pdf&useRec=false", "img0", "img1"), upload);
        // The status joins the document id from the response header, the extension, the name and
        // the type id with "|".
        assertEquals("documentInfo=doc-42|.pdf|Contract|type-1|", statuses.poll(30, TimeUnit.SECONDS));
    }
}
