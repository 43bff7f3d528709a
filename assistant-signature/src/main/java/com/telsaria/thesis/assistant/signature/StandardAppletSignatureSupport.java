/*
 * Lets the user pick a PKCS#12 keystore in a dialog and then signs data with the private key it
 * holds. `init` stores the startup parameters. `confirm` builds a Swing frame that hosts a JavaFX
 * dialog, then blocks until the dialog reports a choice. After that it loads the keystore,
 * Base64-encodes the certificate chain as a PkiPath and prepares an RSA signer, which
 * `getCertChain` and `sign` then use. The dialog controller and any load error are shared through
 * volatile fields between the JavaFX thread and the thread waiting in `confirm`, and `close` hides
 * the frame and drops the controller.
 */
package com.telsaria.thesis.assistant.signature;

import com.telsaria.thesis.assistant.signature.select_certificate_dialog.SelectCertificateDialogController;
import com.telsaria.thesis.assistant.utils.ComponentsHelper;
import com.telsaria.thesis.assistant.utils.Messages;
import com.telsaria.thesis.assistant.utils.ThemeHelper;
import com.telsaria.thesis.reminder.ui.common.components.MaxDimensionJFrame;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.UTF8Control;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StandardAppletSignatureSupport implements AppletSignatureSupport {
    private static Logger log = LogManager.getLogger(StandardAppletSignatureSupport.class);

    /**
     * Filled by `init`, where a part without a colon maps to null; only the "certFileDir" key is
     * read.
     */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Base64 of the PkiPath-encoded chain, set by `confirm` and returned by `getCertChain`.
     */
    private String encodedCertChain;

    /**
     * NONEwithRSA applies no digest of its own, so the bytes passed to `sign` go into the RSA
     * padding exactly as supplied.
     */
    private static final String SIGNATURE_ALG = "NONEwithRSA";
    private Signature signatureAlgorithm;
    /**
     * Written on the JavaFX thread and polled by the thread in `confirm`, hence volatile; `close`
     * resets it to null.
     */
    private volatile SelectCertificateDialogController selectCertificateDialogController;
    /**
     * Carries a dialog-loading failure from the JavaFX thread to the wait loop in `confirm`, which
     * throws it.
     */
    private volatile Exception dialogLoadError;
    /**
     * Scaled sizes shared by the panel, the fixed frame limits and the scene, so all three match.
     */
    private int windowWidth = (int) ScalerHelper.scale(500);
    private int windowHeight = (int) ScalerHelper.scale(180);

    @Override
    public void init(String initParam) {
        // Only the first colon splits a part: "certFileDir:certs,debug" gives certFileDir=certs
        // and debug=null, while "a:b:c" gives a="b:c".
        String[] parts = initParam.split(",");

        for (String part : parts) {
            int separatorIndex = part.indexOf(":");

            if (separatorIndex > -1) {
                params.put(part.substring(0, separatorIndex), part.substring(separatorIndex + 1));
            } else {
                params.put(part, null);
            }
        }
    }

    @Override
    public boolean confirm() throws SignatureAppletException, InvocationTargetException, InterruptedException {

        // Cleared first so that an error left from an earlier call cannot abort this wait.
        dialogLoadError = null;
        // must be in event-dispatching thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The helper thread only queues the frame setup onto the Swing event thread and
                // then ends.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {

                        ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.assistant.signature.select_certificate_dialog.messages", new Locale(Messages.getLocale()), new UTF8Control());

                        MaxDimensionJFrame frame = new MaxDimensionJFrame(bundle != null ? bundle.getString("windowHeader") : "");

                        // Creating a JFXPanel also starts the JavaFX runtime, which the
                        // Platform.runLater call below relies on.
                        final JFXPanel javafxPanel = new JFXPanel();
                        javafxPanel.setPreferredSize(new Dimension(windowWidth, windowHeight));

                        frame.setMaximumSize(new Dimension(windowWidth, windowHeight));
                        frame.setMinimumSize(new Dimension(windowWidth, windowHeight));

                        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        frame.setIconImage(ThemeHelper.appImageBig);
                        frame.getContentPane().add(javafxPanel);
                        frame.pack();
                        frame.setAlwaysOnTop(true);

                        ComponentsHelper.moveDialogToCenter(frame);
                        frame.setResizable(false);
                        frame.setVisible(true);
                        frame.toFront();


                        // FXML nodes must be built on the JavaFX application thread, so loading
                        // runs there.
                        Platform.runLater(new Runnable() {
                            public void run() {
                                try {
                                    ResourceBundle bundle = ResourceBundle.getBundle("com.telsaria.thesis.assistant.signature.select_certificate_dialog.messages", new Locale(Messages.getLocale()), new UTF8Control());
                                    final FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telsaria/thesis/assistant/signature/select_certificate_dialog/select_certificate_dialog.fxml"));
                                    loader.setResources(bundle);
                                    final Parent root = loader.load();
                                    Scene scene = new Scene(root, windowWidth, windowHeight);
                                    scene.getStylesheets().add(ThemeHelper.getThemeByOS().toExternalForm());
                                    // The Swing panel is touched only on the Swing event thread,
                                    // so setting the scene is handed back there.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            javafxPanel.setScene(scene);
                                        }
                                    });

                                    // Publishing the controller lets the wait loop start polling
                                    // `isResult`, which stays null until the user acts.
                                    selectCertificateDialogController = loader.getController();

                                    // A non-blank value is resolved under the user's home, e.g.
                                    // "certs" becomes home + "/certs"; a blank or missing value
                                    // gives null, and the dialog then shows a path field instead
                                    // of a list.
                                    String dirParam = params.get("certFileDir");
                                    String dir = dirParam != null && !dirParam.trim().equals("") ?
                                            System.getProperty("user.home") + "/" + dirParam :
                                            null;

                                    selectCertificateDialogController.init(frame, dir);
                                } catch (IOException | RuntimeException e) {
                                    log.error(e.getMessage(), e);
                                    dialogLoadError = e;
                                    SwingUtilities.invokeLater(frame::dispose);
                                }
                            }
                        });
                    }
                });
            }
        }).start();

        // wait for answer
        while (selectCertificateDialogController == null || selectCertificateDialogController.isResult() == null) {
            // Wraps the loading cause, so the caller gets it rather than waiting forever.
            if (dialogLoadError != null) {
                throw new InvocationTargetException(dialogLoadError, dialogLoadError.getMessage());
            }
            // Polls every 100 ms until the dialog sets a result or loading fails.
            Thread.sleep(100);
        }

        // True only after OK passed the dialog's checks; Cancel or closing the window gives false.
        if (selectCertificateDialogController.isResult()) {
            File certFile = selectCertificateDialogController.getFile();
            // The one password opens both the keystore and the key entry.
            char[] password = selectCertificateDialogController.getPassword().toCharArray();

            KeyStore keyStore = loadKeystore(certFile, password);

            Certificate[] certChain = null;
            PrivateKey privateKey = null;
            try {
                // Only the first alias the keystore enumerates is used; any other entries are
                // ignored.
                Enumeration aliasesEnum = keyStore.aliases();
                if (aliasesEnum.hasMoreElements()) {
                    String alias = (String) aliasesEnum.nextElement();

                    certChain = keyStore.getCertificateChain(alias);
                    privateKey = (PrivateKey) keyStore.getKey(alias, password);
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
                throw new SignatureAppletException("exception.pkReadError", e);
            }

            // Reached for an empty keystore, or an alias that lacks a chain or a key.
            if (certChain == null || privateKey == null) {
                throw new SignatureAppletException("exception.noPkInKeystore");
            }

            List<Certificate> certList = Arrays.asList(certChain);

            try {
                // PkiPath writes a DER sequence that runs from the trust-anchor end to the
                // signer's certificate, the reverse of the keystore chain order.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                CertPath certPath = certFactory.generateCertPath(certList);
                byte[] certPathEncoded = certPath.getEncoded("PkiPath");
                // The unchunked Base64 form has no line breaks.
                encodedCertChain = new String(Base64.encodeBase64(certPathEncoded));
            } catch (CertificateException e) {
                log.debug(e.getMessage(), e);
                throw new SignatureAppletException("exception.canNotEncodeCertChain", e);
            }

            // initializing signing algorithm
            try {
                // The signer stays initialised with this key, and every later `sign` call reuses
                // it.
                signatureAlgorithm = Signature.getInstance(SIGNATURE_ALG);
                signatureAlgorithm.initSign(privateKey);
            } catch (NoSuchAlgorithmException e) {
                log.debug(e.getMessage(), e);
                throw new SignatureAppletException("exception.invalidAlgorithm", e);
            } catch (InvalidKeyException e) {
                log.debug(e.getMessage(), e);
                throw new SignatureAppletException("exception.invalidPk", e);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getCertChain() {
        // Set only when `confirm` has returned true.
        if (encodedCertChain == null) {
            throw new IllegalStateException("CertChain is not loaded");
        }
        return encodedCertChain;
    }

    @Override
    public String sign(String sourceBase64) {
        if (signatureAlgorithm == null) {
            throw new IllegalStateException("Signature Algorithm is not initialized");
        }

        try {
            // After `sign()` the Signature object is reset to its state just after initSign, so
            // each call signs only its own input.
            byte[] source = Base64.decodeBase64(sourceBase64.getBytes());

            signatureAlgorithm.update(source);
            byte[] digitalSignature = signatureAlgorithm.sign();

            return new String(Base64.encodeBase64(digitalSignature));
        } catch (SignatureException e) {
            log.debug(e.getMessage(), e);
            // Rethrown unchecked because `sign` declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean checkProvider() {
        // Always reports true, without checking anything.
        return true;
    }

    private KeyStore loadKeystore(File file, char[] password) throws SignatureAppletException {
        try {
            // The type is fixed to PKCS12, matching the .pfx/.p12 filter in the dialog; a wrong
            // password and an unreadable file both end as keystoreReadError.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The stream is closed before the keystore is returned.
            try (FileInputStream keyStoreStream = new FileInputStream(file)) {
                keyStore.load(keyStoreStream, password);
            }
            return keyStore;
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new SignatureAppletException("exception.keystoreReadError", e);
        }
    }

    @Override
    public void close() {
        // Needs a controller published by `confirm` first; clearing it makes the next `confirm`
        // wait for a new dialog.
        selectCertificateDialogController.closeJFrame();
        selectCertificateDialogController = null;
    }

}
