/*
 * Starts the singleton bridge once for the whole class on two free loopback ports, then drives it
 * with plain HttpURLConnection requests that each carry the page Referer. All tests share that one
 * running server, so each request uses a fresh random uuid and none reuses one an earlier test may
 * have left held. The print test also runs a local HttpServer as the download service. It then
 * answers the folder chooser the bridge shows and polls the disk until the file appears.
 * stopBridge shuts the server down after the last test.
 */
package com.telsaria.thesis.assistant;

import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The local bridge a web page calls: JSONP answers over HTTP and HTTPS, and a print
 * "downloadFiles" command handed to PrintApplet, which fetches the file from the page's
 * serviceUrl. The print test needs a display (Xvfb): PrintApplet is a window. Requests carry
 * the Referer a script tag of the web client's page sends (its origin).
 */
class OfficeActionsServerTest {

    /**
     * Default Referer for every request; its origin matches the web client URL set in startBridge,
     * so the bridge accepts these requests, while another origin gets 403.
     */
    private static final String PAGE = "http://localhost:8080/";

    /**
     * Chosen by freePort and written into the reminder config before start, so the server listens
     * on them and awaitPort can check them.
     */
    private static int httpPort;
    private static int httpsPort;

    @BeforeAll
    static void startBridge() throws Exception {
        // user.home may not exist yet; it is created before WriterController is first used.
        new File(System.getProperty("user.home")).mkdirs();
        // Both ports come from an ephemeral bind that is released at once, so they are free when
        // the server binds them shortly after.
        httpPort = freePort();
        httpsPort = freePort();
        WriterController.getInstance().getReminderConfig().setOfficeActionsHttpServerPort(httpPort);
        WriterController.getInstance().getReminderConfig().setOfficeActionsHttpsServerPort(httpsPort);
        WriterController.getInstance().getConfig().setUrl("http://localhost:8080/app");
        OfficeActionsServer.getInstance().start();
        // Blocks until each port accepts a TCP connection, up to 20 seconds per port, so no test
        // races the listener startup.
        awaitPort(httpPort);
        awaitPort(httpsPort);
    }

    @AfterAll
    static void stopBridge() {
        // The server is a shared singleton, so it is stopped once, after the last test.
        OfficeActionsServer.getInstance().stop();
    }

    @Test
    void answersJsonpAndLocksUnidentifiedRequests() throws Exception {
        String uuid = UUID.randomUUID().toString();
        HttpURLConnection first = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort
                + "/?callback=cb&action=unknown&command=none&uuid=" + uuid).openConnection();
        // The Referer must be set before getHeaderField below, because that call sends the
        // request.
        first.setRequestProperty("Referer", PAGE);
        // The body is the JSON wrapped in the callback name: callback=cb gives
        // cb({"result":"OK"}).
        assertEquals("application/jsonp", first.getHeaderField("Content-Type"));
        assertEquals("cb({\"result\":\"OK\"})", read(first));
        // an unknown action opens nothing, so its uuid is not held: the same uuid is taken again
        assertEquals("cb({\"result\":\"OK\"})", get("http://127.0.0.1:" + httpPort
                + "/?callback=cb&action=unknown&command=none&uuid=" + uuid));
        // no uuid: locked; no callback: the JSON is wrapped in an empty call
        assertEquals("({\"result\":\"locked\"})", get("http://127.0.0.1:" + httpPort + "/?action=print&command=cancel"));
    }

    @Test
    void answersOverHttpsWithTheShippedKeystore() throws Exception {
        // Loads the keystore shipped with the server as a trust store, so this client accepts the
        // server's certificate without changing JVM defaults.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = OfficeActionsServer.class.getResourceAsStream("/keystore/assistant.keystore")) {
            keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpsPort
                + "/?callback=cb&action=unknown&uuid=" + UUID.randomUUID()).openConnection();
        // The socket factory is set on this connection only; other connections keep the default
        // trust settings.
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setRequestProperty("Referer", PAGE);
        assertEquals("cb({\"result\":\"OK\"})", read(connection));
    }

    @Test
    void refusesPagesOfOtherServers() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort
                + "/?callback=cb&action=unknown&uuid=" + UUID.randomUUID()).openConnection();
        // A Referer from another origin; getResponseCode reads the 403 status where getInputStream
        // would throw.
        connection.setRequestProperty("Referer", "http://intranet.example/");
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, connection.getResponseCode());
    }

    @Test
    void printDownloadFilesFetchesTheFileFromServiceUrl() throws Exception {
        // Without a display the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "PrintApplet is a window: needs a display (Xvfb)");
        // Bytes served for every download request; the saved file must equal them byte for byte.
        byte[] content = "%PDF-1.4 placeholder".getBytes(StandardCharsets.US_ASCII);
        String fileId = UUID.randomUUID().toString();
        // Holds the query string of the download request so the test can check what the bridge
        // sent.
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the OS choose; the port is read back from getAddress when serviceUrl is
        // built.
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/dispatch/download", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            // The exact length is sent because 0 would make HttpServer use chunked encoding.
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(content);
            }
        });
        service.start();
        File target = Files.createTempDirectory("assistant-download").toFile();
        try {
            // One group named Contract with one file; the saved name comes from attachmentName
            // plus the extension (report.pdf), not from fileName, as the expected path shows.
            String args = "{\"filesGroupList\":[{\"fileGroupName\":\"Contract\",\"fileInfoList\":[{\"fileID\":\"" + fileId
                    + "\",\"fileName\":\"" + fileId + ".pdf\",\"fileExtension\":\"pdf\",\"attachmentName\":\"report\"}]}]}";
            // serviceUrl and args are URL-encoded, while downloadDirectory is hex of the UTF-8
            // path bytes; for example, /tmp becomes 2f746d70.
            String url = "http://127.0.0.1:" + httpPort + "/?callback=cb&action=print&command=downloadFiles"
                    + "&uuid=" + UUID.randomUUID() + "&sessionId=sid1&locale=en&inventoryOutput=false"
                    + "&serviceUrl=" + enc("http://127.0.0.1:" + service.getAddress().getPort() + "/dispatch/download")
                    + "&downloadDirectory=" + Hex.encodeHexString(target.getPath().getBytes(StandardCharsets.UTF_8))
                    + "&args=" + enc(args);
            // OK comes back before any folder is chosen, so the download finishes after this
            // answer, once chooseDirectory picks the target.
            assertEquals("cb({\"result\":\"OK\"})", get(url));

            chooseDirectory(target);
            // DownloadManager joins the group folder and the file name with a backslash
            File saved = new File(target, "Contract\\report.pdf");
            // Polls every 100 ms for up to 20 seconds until the file exists at full length, so a
            // partly written file does not end the wait.
            long deadline = System.currentTimeMillis() + 20000;
            while (!(saved.isFile() && saved.length() == content.length) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // If the deadline passed without the file, readAllBytes throws or the arrays differ,
            // and the test fails.
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
            // The bridge called the service with the session id as s and the file id as f.
            assertEquals("s=sid1&f=" + fileId, query.get());
        } finally {
            // Stopped in finally so the service port is released even when an assertion fails.
            service.stop(0);
        }
    }

    /**
     * PrintApplet asks for the destination folder in a file chooser; the test picks it there.
     */
    private static void chooseDirectory(File dir) throws Exception {
        // Retries for up to 20 seconds because the chooser appears some time after the command is
        // answered.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            AtomicReference<JFileChooser> found = new AtomicReference<>();
            // Windows and components are read and changed only on the event dispatch thread;
            // invokeAndWait also makes found visible to this thread once it returns.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Only showing windows are searched, so a chooser in a hidden window is never
                    // picked.
                    JFileChooser chooser = window.isShowing() ? findChooser(window) : null;
                    if (chooser != null) {
                        // Selecting the folder and then approving acts like a user who picks it
                        // and presses the approve button.
                        chooser.setSelectedFile(dir);
                        chooser.approveSelection();
                        found.set(chooser);
                        return;
                    }
                }
            });
            if (found.get() != null) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no folder chooser was shown");
    }

    /**
     * Depth-first search of the component tree; returns the first JFileChooser found, or null when
     * there is none.
     */
    private static JFileChooser findChooser(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JFileChooser) {
                return (JFileChooser) component;
            }
            if (component instanceof Container) {
                JFileChooser chooser = findChooser((Container) component);
                if (chooser != null) {
                    return chooser;
                }
            }
        }
        return null;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Referer", PAGE);
        return read(connection);
    }

    /**
     * getInputStream sends the request if needed and throws IOException on an error status; the
     * body is decoded as UTF-8.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Form encoding, so a space becomes + and characters such as ":" or "/" are percent-escaped.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Binding port 0 on loopback makes the OS pick an unused port; the socket is closed and only
     * the number is kept.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tries a TCP connect every 100 ms and closes the socket at once on success; after 20 seconds
     * it fails with an AssertionError naming the port.
     */
    private static void awaitPort(int port) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("bridge port " + port + " not open");
    }
}
