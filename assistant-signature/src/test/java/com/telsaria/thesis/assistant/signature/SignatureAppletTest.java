/*
 * Drives the signing applet against an in-process portal that queues each received status as a
 * name and value pair. setUp starts the portal and creates a PKCS12 key store with keytool.
 * startSigning builds the applet's parameters and runs "sign". sign() then fills in the
 * certificate dialog, and status() waits for the single answer. The cases cover a successful
 * signature checked against the key store's certificate, an untrusted self-signed chain,
 * cancellation on empty input or a wrong password, and CryptoPro without its provider.
 */
package com.telsaria.thesis.assistant.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Signing as the web page asks for it through the assistant's bridge; the test plays the user in
 * the certificate dialog and the server that receives the status.
 */
class SignatureAppletTest {

    /**
     * Captures the status name and value, as in the scanning test. A self-closing value leaves
     * group 2 null.
     */
    private static final Pattern STATUS = Pattern.compile(
            "<(?:\\w+:)?statusName>([^<]*)<.*<(?:\\w+:)?statusValue(?:/>|>([^<]*)<)", Pattern.DOTALL);

    private static HttpServer portal;
    /**
     * Each entry holds the status name and its value, with "" when the value element is
     * self-closing.
     */
    private static final BlockingQueue<String[]> statuses = new LinkedBlockingQueue<>();
    /**
     * A key store under user.home is what the dialog's certificate path field points at.
     */
    private static File keyFile;

    @BeforeAll
    static void setUp() throws Exception {
        // As the assistant does: JavaFX stays up between its windows.
        Platform.setImplicitExit(false);
        // Port 0 lets the system choose a free port, and startSigning reads it back.
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/app-portal/ws/assistant", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = STATUS.matcher(body);
            if (m.find()) {
                statuses.add(new String[]{m.group(1), m.group(2) == null ? "" : m.group(2)});
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        portal.start();

        File home = new File(System.getProperty("user.home"));
        home.mkdirs();
        keyFile = new File(home, "signer.p12");
        // An old store is deleted so keytool does not run into an existing "signer" alias.
        keyFile.delete();
        // Creates a 2048-bit RSA key pair with a self-signed certificate for CN=Signer, valid for
        // 30 days. The store and key passwords are both "secret", and inheritIO shows keytool's
        // output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Signer", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // Exit code 0 confirms that the store was written.
        assertEquals(0, keytool.waitFor());
    }

    @AfterAll
    static void tearDown() {
        portal.stop(0);
    }

    private static void startSigning(String supportImplName, String inputData, CountDownLatch closed) {
        // Clearing the queue keeps a status left by an earlier case from being read as this one's.
        statuses.clear();
        Map<String, String> params = new HashMap<>();
        params.put("locale", "en");
        params.put("appUrl", "http://127.0.0.1:" + portal.getAddress().getPort() + "/app-portal/ws/assistant");
        params.put("sessionId", "sid");
        params.put("supportImplName", supportImplName);
        params.put("supportInitParam", "certFileDir:");
        params.put("inputData", inputData);

        SignatureApplet applet = new SignatureApplet();
        // The latch counts down when the applet runs its close command, which the cancel cases
        // wait on.
        applet.setOnCloseCommand(command -> closed.countDown());
        applet.setOnSuccessCommand(command -> { });
        applet.init(params);
        // Runs the "sign" command with a single null argument.
        applet.doExecute("sign", new Object[]{null});
    }

    private static String status() throws InterruptedException {
        // Waits up to 60 s and fails with a message if no status arrives.
        String[] status = statuses.poll(60, TimeUnit.SECONDS);
        assertNotNull(status, "no status reached the server");
        return status[0] + "=" + status[1];
    }

    /**
     * Uses the standard support, waits for the dialog, and on the FX thread enters the key store
     * path and the password and presses OK. Returns the first status as "name=value".
     */
    private static String sign(String inputData, String password, CountDownLatch closed) throws Exception {
        startSigning(AppletSignatureSupportFactory.STANDARD_NAME, inputData, closed);

        Scene dialog = waitForDialog();
        Platform.runLater(() -> {
            ((TextField) dialog.lookup("#certificatePath")).setText(keyFile.getPath());
            ((TextField) dialog.lookup("#passwordField")).setText(password);
            ((Button) dialog.lookup("#okButton")).fire();
        });
        return status();
    }

    /**
     * Checks every showing AWT window every 100 ms, for up to 300 rounds (about 30 s), for a
     * JFXPanel scene that contains the password field.
     */
    private static Scene waitForDialog() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                Scene scene = window.isShowing() ? sceneOf(window) : null;
                if (scene != null && scene.lookup("#passwordField") != null) {
                    return scene;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("certificate dialog did not open");
    }

    /**
     * Depth-first search that returns the first JFXPanel scene found. Each subtree is searched
     * only once.
     */
    private static Scene sceneOf(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JFXPanel && ((JFXPanel) component).getScene() != null) {
                return ((JFXPanel) component).getScene();
            }
            if (component instanceof Container) {
                Scene scene = sceneOf((Container) component);
                if (scene != null) {
                    return scene;
                }
            }
        }
        return null;
    }

    @Test
    void signsHashesWithTheChosenCertificate() throws Exception {
        // The applet is given a ready SHA-256 hash, not the document text.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes(StandardCharsets.UTF_8));

        // Input is "id:base64hash", here with the single id doc1.
        String status = sign("doc1:" + Base64.getEncoder().encodeToString(hash), "secret", new CountDownLatch(1));

        assertTrue(status.startsWith("outputData=certChain:"), status);
        Map<String, String> output = new HashMap<>();
        // The output is comma-separated "key:value" pairs split at the first colon. Base64 uses
        // neither ',' nor ':', so the split is unambiguous.
        for (String part : status.substring("outputData=".length()).split(",")) {
            output.put(part.substring(0, part.indexOf(':')), part.substring(part.indexOf(':') + 1));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, "secret".toCharArray());
        }
        Certificate certificate = keyStore.getCertificate("signer");
        // NONEwithRSA verifies the hash bytes as given, with no further digest. This matches a
        // signature made over the hash itself.
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(hash);
        assertTrue(verifier.verify(Base64.getDecoder().decode(output.get("doc1"))));
        // certChain is decoded as a PkiPath-encoded path, and its first certificate must be the
        // key store's signer certificate.
        assertEquals(certificate, java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertPath(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(output.get("certChain"))), "PkiPath")
                .getCertificates().get(0));
    }

    @Test
    void aSelfSignedCertificateThatNoTrustStoreHoldsIsNotTrusted() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, "secret".toCharArray());
        }

        // The key store's chain is the single self-signed certificate keytool created, which no
        // trust store holds, so validation must fail.
        assertFalse(CertValidatorFactory.getCertPathValidator().validateCertChain(keyStore.getCertificateChain("signer")));
    }

    @ParameterizedTest
    @CsvSource({"'', secret", "doc1:AAAA, wrong"})
    void emptyHashListOrWrongPasswordCancels(String inputData, String password) throws Exception {
        CountDownLatch closed = new CountDownLatch(1);

        assertEquals("cancel=", sign(inputData, password, closed));
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }

    @Test
    void cryptoProWithoutItsProviderCancels() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);

        // No dialog is answered here. Without its provider, the CryptoPro support must cancel by
        // itself.
        startSigning(AppletSignatureSupportFactory.CRYPTO_PRO_NAME, "doc1:AAAA", closed);

        assertEquals("cancel=", status());
        assertTrue(closed.await(10, TimeUnit.SECONDS));
    }
}
