/*
 * Runs the sticker print end to end: a loopback server, started once for the class, serves a
 * one-page PDF built with PDFBox and records each status posted to the assistant path. The test
 * starts PRINT_STICKER on the applet, waits for a showing window whose JavaFX scene has an
 * #okButton, and fires that button. It then expects the status "printSticker=" and waits for
 * lpstat's count of completed jobs to rise above the count taken before printing.
 */
package com.telsaria.thesis.assistant.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Printing a sticker as the web page asks for it through the assistant's bridge. The test plays
 * the user in the printer dialog and the server that hands out the PDF and receives the status;
 * the job goes to the system's default printer (a CUPS cups-pdf queue).
 */
class PrintAppletTest {

    /**
     * Captures the statusName text and the statusValue text, allowing a namespace prefix. An empty
     * element such as "<ns:statusValue/>" leaves group 2 null, and DOTALL lets the gap between the
     * two elements span lines. For "<ns:statusName>printSticker</ns:statusName><ns:statusValue/>",
     * group 1 is "printSticker" and group 2 is null.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<(?:\\w+:)?statusName>([^<]*)<.*<(?:\\w+:)?statusValue(?:/>|>([^<]*)<)", Pattern.DOTALL);

    private static HttpServer server;
    /**
     * Filled on the server's handler thread and polled on the test thread, so a blocking queue
     * carries the statuses between them.
     */
    private static final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    @BeforeAll
    static void setUp() throws Exception {
        // As the assistant does: JavaFX stays up between its windows.
        Platform.setImplicitExit(false);
        new java.io.File(System.getProperty("user.home")).mkdirs();
        // The PDF is kept in memory and served byte for byte on every request.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sticker.pdf", exchange -> {
            exchange.sendResponseHeaders(200, pdf.size());
            exchange.getResponseBody().write(pdf.toByteArray());
            exchange.close();
        });
        server.createContext("/app-portal/ws/assistant", exchange -> {
            // find takes the first statusName in the body, decoded as UTF-8.
            Matcher m = STATUS.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) {
                statuses.add(m.group(1) + "=" + (m.group(2) == null ? "" : m.group(2)));
            }
            // Every status post gets a 500 with no body (length -1), and only the recorded status
            // matters to the test.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    private static int completedJobs() throws IOException, InterruptedException {
        // lpstat -W completed -o lists completed jobs, one per line.
        Process lpstat = new ProcessBuilder("lpstat", "-W", "completed", "-o").start();
        String out = new String(lpstat.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        lpstat.waitFor();
        // Blank output counts as zero, so a split of an empty string is not counted as one job.
        return out.isBlank() ? 0 : out.split("\n").length;
    }

    /**
     * Searches nested containers depth first and returns the scene of the first JFXPanel that has
     * one, or null.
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

    private static Scene waitForPrinterDialog() throws InterruptedException {
        // 600 rounds of 100 ms allow about a minute for the dialog to appear.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                Scene scene = window.isShowing() ? sceneOf(window) : null;
                if (scene != null && scene.lookup("#okButton") != null) {
                    return scene;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("printer dialog did not open");
    }

    @Test
    void printsStickerOnTheChosenPrinter() throws Exception {
        // Taken before printing, because the queue may already list completed jobs from earlier
        // runs.
        int jobsBefore = completedJobs();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> params = new HashMap<>();
        params.put("locale", "en");
        params.put("serviceUrl", base + "/dispatch/download");
        params.put("appUrl", base + "/app-portal/ws/assistant");
        params.put("sessionId", "sid");

        PrintApplet applet = PrintApplet.getInstance();
        applet.setOnCloseCommand(command -> { });
        applet.setOnSuccessCommand(command -> { });
        applet.init(params);
        // One sticker, one copy, with its url pointing at the server's PDF context.
        applet.doExecute(PrintApplet.PRINT_STICKER, new Object[]{
                "[{\"fileName\":\"sticker.pdf\",\"fileExtension\":\"pdf\",\"url\":\"" + base + "/sticker.pdf\",\"printCopies\":1}]"});

        // The dialog preselects the default printer; the user confirms it.
        Scene dialog = waitForPrinterDialog();
        // The button belongs to a JavaFX scene, so it is fired on the JavaFX thread through
        // runLater.
        Platform.runLater(() -> ((Button) dialog.lookup("#okButton")).fire());

        // poll returns null after 120 seconds, which fails the check. The expected value is empty
        // because the status arrives as an empty statusValue.
        assertEquals("printSticker=", statuses.poll(120, TimeUnit.SECONDS));
        // Polls for up to about a minute until the completed-job count changes from the baseline.
        for (int i = 0; i < 600 && completedJobs() == jobsBefore; i++) {
            Thread.sleep(100);
        }
        assertTrue(completedJobs() > jobsBefore, "the print job did not complete");
    }
}
