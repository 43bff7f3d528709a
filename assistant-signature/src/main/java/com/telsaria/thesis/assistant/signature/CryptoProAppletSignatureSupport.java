/*
 * Signs data with a private key held in a CryptoPro JCP key store, chosen by the user in a modal
 * dialog. The dialog, built inside confirm, calls loadKeystore and getAliases, so the keyStore
 * field holds whichever store type it loaded last. Confirm then reads the chosen alias and
 * password from that store, encodes the certificate chain and prepares a signer. getCertChain and
 * sign only work after confirm has returned true, and close only after confirm has created the
 * dialog.
 */
package com.telsaria.thesis.assistant.signature;

import com.telsaria.thesis.assistant.utils.Messages;
import com.telsaria.thesis.assistant.utils.ThemeHelper;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Класс поддержки ЭЦП на основе CryptoPro
 *
 */
public class CryptoProAppletSignatureSupport implements AppletSignatureSupport {

    private static Logger log = LogManager.getLogger(CryptoProAppletSignatureSupport.class);

    private Map<String, String> params = new HashMap<>();

    /**
     * Base64 of the PkiPath encoding of the chain, set by confirm.
     */
    private String encodedCertChain;

    /** Алгоритм подписи для работы с CryptoPro */
    private static final String SIGNATURE_ALG = "GOST3411withGOST3410EL";
    private static final String CRYPTO_PROVIDER = "JCP";

    /**
     * Prepared by confirm with the chosen key and reused by every sign call.
     */
    private Signature signatureAlgorithm;
    /**
     * Assigned by loadKeystore, which the dialog calls whenever it fills its alias list.
     */
    private KeyStore keyStore;
    private CryptoProSelectCertificateDialog dialog;


    public CryptoProAppletSignatureSupport() {

    }

    /**
     * Splits on commas, then splits each part at its first colon: "a:1,b,c:x:y" gives a to "1", b
     * to null and c to "x:y"; a repeated key keeps its last value.
     */
    public void init(String param) {
        String[] parts = param.split(",");
        for (String part : parts) {
            int separatorIndex = part.indexOf(":");
            if (separatorIndex > -1) {
                params.put(part.substring(0, separatorIndex), part.substring(separatorIndex + 1));
            } else {
                params.put(part, null);
            }
        }
    }

    public boolean confirm() throws SignatureAppletException {
        // Building the dialog loads the remembered store type into keyStore; execute blocks until
        // the modal dialog is hidden.
        dialog = new CryptoProSelectCertificateDialog(this);
        dialog.setIconImage(ThemeHelper.appImageBig);

        // Если отмена - изъятие сертификата прервано
        if (!dialog.execute()) return false;

        char[] password = dialog.getPassword();
        Certificate[] certChain;
        PrivateKey privateKey;
        try {
            String alias = dialog.getAlias();

            certChain = keyStore.getCertificateChain(alias);
            // A wrong password surfaces as UnrecoverableKeyException, which is caught before the
            // generic handler so that it gets its own message code.
            privateKey = (PrivateKey) keyStore.getKey(alias, password);
        } catch (UnrecoverableKeyException e) {
            log.debug(e.getMessage(), e);
            throw new SignatureAppletException("exception.wrongPasswordError", e);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new SignatureAppletException("exception.pkReadError", e);
        }
        // An alias with no key entry yields null from these calls rather than an exception.
        if (certChain == null || privateKey == null) {
            throw new SignatureAppletException("exception.noPkInKeystore");
        }

        List<Certificate> certList = Arrays.asList(certChain);
        /*
         * Кодируем цепочку сертификатов в PkiPath
         */
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            CertPath certPath = certFactory.generateCertPath(certList);
            // The chain order returned by the store is kept in the encoded path.
            byte[] certPathEncoded = certPath.getEncoded("PkiPath");
            encodedCertChain = new String(Base64.encodeBase64(certPathEncoded));
        } catch (CertificateException e) {
            log.debug(e.getMessage(), e);
            throw new SignatureAppletException("exception.canNotEncodeCertChain", e);
        }

        /*
         * Инициализируем подпись
         */
        try {
            // The signer is bound to the key here, so later sign calls need no password.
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
    }

    public String getCertChain() {
        if (encodedCertChain == null)
            throw new IllegalStateException("CertChain is not loaded");

        return encodedCertChain;
    }

    public String sign(String sourceBase64) {
        if (signatureAlgorithm == null)
            throw new IllegalStateException("Signature Algorithm is not initialized");
        try {
            // The input is Base64 text; the decoded bytes are what gets signed, not the text
            // itself.
            byte[] source = Base64.decodeBase64(sourceBase64.getBytes());
            signatureAlgorithm.update(source);
            // sign() resets the signer to its state after initSign, so each call signs only the
            // data passed in that call.
            byte[] digitalSignature = signatureAlgorithm.sign();
            
            return new String(Base64.encodeBase64(digitalSignature));
        } catch (SignatureException e) {
            log.debug(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public KeyStore loadKeystore(String storeType) throws SignatureAppletException {
        try {
            // Each call creates a new store and replaces the shared keyStore field, so confirm
            // reads from the store loaded last.
            keyStore = KeyStore.getInstance(storeType, CRYPTO_PROVIDER);
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new SignatureAppletException("exception.cryptoPro.keystoreReadError", e);
        }
    }

    public Enumeration getAliases(KeyStore ks) {
        try {
            return ks.aliases();
        } catch (KeyStoreException e) {
            log.debug(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean checkProvider() throws SignatureAppletException {
        // Looks for a registered provider named JCP; the method never returns false, because a
        // missing provider is reported as an exception.
        Provider[] provs = Security.getProviders();
        for (int i = 0; i < provs.length; i++) {
            if (CRYPTO_PROVIDER.equals(provs[i].getName()))
                return true;
        }
        throw new SignatureAppletException(Messages.get("cryptoProSelectCertDlg.providerNotFoundError"));
    }

    public void close() {
       dialog.dispose();
    }
}
