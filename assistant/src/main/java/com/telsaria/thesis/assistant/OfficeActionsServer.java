/*
 * Runs a local web server, on loopback only, that answers JSONP requests from web client pages and
 * starts scanning, printing and signing on the desktop. start() opens an HTTPS listener and a
 * plain HTTP listener, each on its own thread, and both route every request to MyHandler.
 * MyHandler rejects pages whose Origin or Referer does not match a configured server URL, collects
 * the query parameters and passes them to handleParams. handleParams wraps its result string in
 * the caller's callback. The shared static uuids list marks requests still in progress: a repeated
 * uuid gets "locked" until a worker thread, a branch of handleParams or a window's close or
 * success listener removes it.
 */
package com.telsaria.thesis.assistant;

import com.telsaria.thesis.assistant.print.PrintApplet;
import com.telsaria.thesis.assistant.scanning.utils.ScanningManager;
import com.telsaria.thesis.assistant.signature.SignatureApplet;
import com.telsaria.thesis.reminder.ui.common.Command;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.telsaria.thesis.reminderfx.windows.common.CancelWindowListener;
import com.telsaria.thesis.reminderfx.windows.common.SuccessWindowListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.SwingUtilities;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Single shared instance owning both listeners, so stop() and restart() act on the same servers
 * that start() created.
 */
public class OfficeActionsServer {
    private static Logger log = LogManager.getLogger(OfficeActionsServer.class);
    /**
     * Protocol name passed to SSLContext.getInstance when the keystore-backed context is built.
     */
    private static final String SSL_ALGORITHM = "SSL";
    /**
     * Classpath resource path; initSSLContext prefixes "/" so it resolves from the classpath root,
     * not from this package.
     */
    private static final String KEYSTORE_FILE = "keystore/assistant.keystore";
    /**
     * Used both to open the keystore and to unlock its private keys.
     */
    private static final String KEYSTORE_PASS = "KEYSTORE_PASSWORD";
    /**
     * Created on the first getInstance() call; each later call returns the same object.
     */
    private static OfficeActionsServer officeActionsServer = null;
    private HttpsServer httpsServer;
    private HttpServer httpServer;
    private static SignatureApplet signatureApplet;
    /**
     * Uuids of requests still in progress; it is read and changed from handler threads, background
     * scan threads, the Swing thread and window listener callbacks.
     */
    protected static List<String> uuids = new CopyOnWriteArrayList<>();

    private OfficeActionsServer() {
    }

    public static OfficeActionsServer getInstance() {
        if (officeActionsServer == null) {
            officeActionsServer = new OfficeActionsServer();
        }
        return officeActionsServer;
    }

    /**
     * Each listener is created and bound on a new thread, so start() returns before the ports are
     * open. A non-null field skips creating that listener again. A bind failure is only logged,
     * which leaves the field null so a later start() tries again.
     */
    public void start() {
        if (httpsServer == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int officeActionsServerPort = WriterController.getInstance().getReminderConfig().getOfficeActionsHttpsServerPort();
                        // The loopback address keeps the port reachable only from this machine; a
                        // backlog of 0 lets the system choose the queue length.
                        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), officeActionsServerPort), 0);
                        configureSSLContext(httpsServer);
                        httpsServer.createContext("/", new MyHandler());
                        // A null executor makes the server use its default executor, which start()
                        // creates.
                        httpsServer.setExecutor(null);
                        httpsServer.start();
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }).start();
        }
        if (httpServer == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The plain HTTP listener reads its own configured port, separate from the
                        // HTTPS one.
                        int officeActionsServerPort = WriterController.getInstance().getReminderConfig().getOfficeActionsHttpServerPort();
                        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), officeActionsServerPort), 0);
                        httpServer.createContext("/", new MyHandler());
                        httpServer.setExecutor(null);
                        httpServer.start();
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }).start();
        }
    }

    /**
     * stop(0) closes at once without waiting for open exchanges; clearing the fields lets the next
     * start() create fresh servers.
     */
    public void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    /**
     * The configurator is built with the keystore context from initSSLContext. Its configure()
     * then takes cipher suites, protocols and parameters from the JVM default context for each
     * connection. Any failure becomes a RuntimeException.
     */
    private void configureSSLContext(HttpsServer httpsServer) {
        try {
            httpsServer.setHttpsConfigurator (new HttpsConfigurator(initSSLContext()) {
                public void configure (HttpsParameters params) {
                    try {
                        SSLContext c = SSLContext.getDefault();
                        SSLEngine engine = c.createSSLEngine();
                        // Clients are not asked for a certificate, so a browser page can connect
                        // without one.
                        params.setNeedClientAuth(false);
                        params.setCipherSuites(engine.getEnabledCipherSuites());
                        params.setProtocols(engine.getEnabledProtocols());
                        SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                        // After the individual settings, the default SSLParameters object is set
                        // as a whole.
                        params.setSSLParameters(defaultSSLParameters);
                    } catch (Exception ex) {
                        log.debug(ex.getMessage(), ex);
                        throw new RuntimeException("Could not initialize https port", ex);
                    }
                }
            });
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            throw new RuntimeException("Could not configure SSL", ex);
        }
    }

    /**
     * Loads the JKS keystore from the classpath and uses it both as key material and as trust
     * material. The null SecureRandom lets the JVM pick its default. If the resource is missing,
     * the stream is null and KeyStore.load creates an empty store.
     */
    private SSLContext initSSLContext() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream keystoreStream = getClass().getResourceAsStream("/" + KEYSTORE_FILE)) {
                ks.load(keystoreStream, KEYSTORE_PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, KEYSTORE_PASS.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);
            SSLContext sslContext = SSLContext.getInstance(SSL_ALGORITHM);
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            throw new RuntimeException("Could not initialize SSL context", ex);
        }
    }

    /**
     * Stops both listeners at once and then starts them again on new threads; the new ports are
     * not bound yet when this returns.
     */
    public void restart() {
        stop();
        start();
    }

    /**
     * One instance is registered on each listener; it has no fields, so requests share only the
     * static state of the outer class.
     */
    static class MyHandler implements HttpHandler {

        @Override
        public void handle(HttpExchange t) throws IOException {
            if (!isFromServer(t)) {
                // A length of -1 sends the 403 with no body.
                t.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, -1);
                t.close();
                return;
            }
            String result = "Connection success";
            Map<String, String> params = new HashMap<>();
            String callbackName = "";
            // Decodes the query string as UTF-8. Any name containing "callback" sets the JSONP
            // function name, and the last such pair wins. For other repeated names, the later
            // value replaces the earlier one in the map.
            List<NameValuePair> requestParts = URLEncodedUtils.parse(t.getRequestURI(), "UTF-8");
            for (NameValuePair nameValuePair : requestParts) {
                if (nameValuePair.getName().contains("callback")) {
                    callbackName = nameValuePair.getValue();
                } else {
                    params.put(nameValuePair.getName(), nameValuePair.getValue());
                }
            }
            result = handleParams(params);
            // Example: callback=cb with a handleParams result of "OK" gives cb({"result":"OK"});
            // with no callback parameter the body starts with "(".
            String response = callbackName + "({\"result\":\"" + result + "\"})";
            // The Content-Length header must be the byte count, so it is taken from the encoded
            // bytes, not the string length.
            byte[] responseBytes = response.getBytes();
            t.getResponseHeaders().add("Content-Type", "application/jsonp");
            t.sendResponseHeaders(HttpURLConnection.HTTP_OK, responseBytes.length);
            OutputStream os = t.getResponseBody();
            os.write(responseBytes);
            os.close();
        }

        /**
         * The web client's JSONP requests come from a script tag of its page, which sends the page's
         * address as Referer (or its Origin): only a page of a configured server is answered.
         */
        private static boolean isFromServer(HttpExchange t) {
            // Origin is preferred; Referer is read only when Origin is absent.
            String page = t.getRequestHeaders().getFirst("Origin");
            if (page == null) {
                page = t.getRequestHeaders().getFirst("Referer");
            }
            if (page == null) {
                return false;
            }
            try {
                URL pageUrl = new URL(page);
                for (String serverUrl : WriterController.getInstance().getUrls()) {
                    URL server = new URL(serverUrl);
                    if (server.getProtocol().equalsIgnoreCase(pageUrl.getProtocol())
                            && server.getHost().equalsIgnoreCase(pageUrl.getHost())
                            && (server.getPort() == -1 ? server.getDefaultPort() : server.getPort())
                            == (pageUrl.getPort() == -1 ? pageUrl.getDefaultPort() : pageUrl.getPort())) {
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                log.debug(e.getMessage(), e);
            }
            return false;
        }
    }

    /**
     * Returns "locked" when uuid is absent or already in progress, and "waiting" when a scan
     * window is open or the shared printer is busy. Otherwise it returns "OK", even for an unknown
     * action. The uuid is added before dispatch. It stays in the list while a window or job runs
     * and is removed at once where nothing is started.
     */
    public static String handleParams(final Map<String, String> params) {
        final String uuid = params.get("uuid");
        if (uuid != null && !uuids.contains(uuid)) {
            uuids.add(uuid);
            if ("scan".equals(params.get("action"))) {
                ScanningManager scanningManager = ScanningManager.getInstance();
                // Device listing runs only when no scan window is open, on a new thread so the
                // HTTP response is not held up; the uuid is released after the names are sent.
                if (scanningManager.getCurrentJFrame() == null && "listDevices".equals(params.get("command"))) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ScanningManager scanningManager = initScanningManager(ScanningManager.getInstance(), params);
                            scanningManager.sendDevicesNames();
                            uuids.remove(uuid);
                        }
                    }).start();
                } else if ("scan".equals(params.get("command")) ) {
                    if (scanningManager.getCurrentJFrame() != null) {
                        uuids.remove(uuid);
                        return "waiting";
                    }
                    // The uuid stays in the list until the scan window's close or success listener
                    // removes it.
                    scanningManager = initScanningManager(scanningManager, params);
                    scanningManager.showScanningWindow();
                } else if (scanningManager.getSessionId().equals(params.get("sessionId")) && "cancel".equals(params.get("command"))) {
                    scanningManager.setIsVisible(false);
                    scanningManager.getCurrentJFrame().dispose();
                    uuids.remove(uuid);
                } else {
                    uuids.remove(uuid);
                }
            } else if ("print".equals(params.get("action"))) {
                PrintApplet printApplet = PrintApplet.getInstance();
                // These three commands share the singleton and its busy check; createInventory
                // below uses a separate instance with no busy check.
                if ("printSticker".equals(params.get("command")) || "downloadFiles".equals(params.get("command")) || "printFiles".equals(params.get("command"))) {
                    if (printApplet.isPrinting()) {
                        uuids.remove(uuid);
                        return "waiting";
                    }
                    initPrintApplet(params, printApplet);
                    printApplet.doExecute(params.get("command"), new Object[]{params.get("args")});
                } else if ("createInventory".equals(params.get("command"))) {
                    PrintApplet createInventoryPrintApplet = PrintApplet.getCreateInventoryInstance();
                    initPrintApplet(params, createInventoryPrintApplet);
                    createInventoryPrintApplet.doExecute(params.get("command"), new Object[]{params.get("args")});
                } else if (printApplet.getSessionId() != null && printApplet.getSessionId().equals(params.get("sessionId")) && "cancel".equals(params.get("command"))) {
                    printApplet.close();
                    uuids.remove(uuid);
                } else {
                    uuids.remove(uuid);
                }
            } else if ("signature".equals(params.get("action"))) {
                // The signing work runs later on the Swing event thread, so "OK" is returned
                // before it starts.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel for the current session runs here; because the command is not
                        // "sign", the else branch below then releases the uuid.
                        if (signatureApplet != null && signatureApplet.getSessionId().equals(params.get("sessionId")) && "cancel".equals(params.get("command"))) {
                            signatureApplet.doExecute(params.get("command"), new Object[0]);
                        }
                        if ("sign".equals(params.get("command"))) {
                            initSignatureApplet(params);
                            signatureApplet.doExecute(params.get("command"), new Object[]{params.get("signedProperties")});
                        } else {
                            uuids.remove(uuid);
                        }
                    }
                });

            } else {
                // Unknown actions release the uuid at once but still answer "OK".
                uuids.remove(uuid);
            }
            return "OK";
        }
        return "locked";
    }

    /**
     * Each sign request builds a new applet and replaces the static field, so a later cancel is
     * checked against the newest session.
     */
    protected static void initSignatureApplet(final Map<String, String> params) {
        String uuid = params.get("uuid");
        signatureApplet = new SignatureApplet();
        signatureApplet.init(params);
        setCloseListener(signatureApplet, uuid);
        setSuccessListener(signatureApplet, uuid);
    }

    /**
     * Reuses the given instance; each call installs new listeners bound to this request's uuid,
     * replacing those of an earlier request.
     */
    protected static void initPrintApplet(final Map<String, String> params, final PrintApplet printApplet) {
        String uuid = params.get("uuid");
        printApplet.init(params);
        setCloseListener(printApplet, uuid);
        setSuccessListener(printApplet, uuid);
    }

    /**
     * Returns the same manager it was given so the caller can chain the next call.
     */
    protected static ScanningManager initScanningManager(ScanningManager scanningManager, final Map<String, String> params) {
        String uuid = params.get("uuid");
        scanningManager.initMainFields(params);
        setCloseListener(scanningManager, uuid);
        setSuccessListener(scanningManager, uuid);
        return scanningManager;
    }

    /**
     * Returns the HTTPS listener through its HttpServer supertype.
     */
    public HttpServer getHttpServer() {
        return httpsServer;
    }

    /**
     * Replaces the HTTPS listener field; while it is non-null, start() does not create one.
     */
    public void setHttpServer(HttpsServer httpsServer) {
        this.httpsServer = httpsServer;
    }

    /**
     * When the window closes, the request's uuid is released, so a later request with the same
     * uuid is accepted again.
     */
    protected static void setCloseListener(CancelWindowListener closeListener, final String uuid) {
        closeListener.setOnCloseCommand(new Command() {
            @Override
            public void send(String actionId) {
                uuids.remove(uuid);
            }
        });
    }

    /**
     * Success also releases the uuid; both listeners ignore the actionId they receive.
     */
    protected static void setSuccessListener(SuccessWindowListener successWindowListener, final String uuid) {
        successWindowListener.setOnSuccessCommand(new Command() {
            @Override
            public void send(String actionId) {
                uuids.remove(uuid);
            }
        });
    }
}
