/*
 * Encrypts and decrypts operator passwords with AES, keyed by a configured string, and carries
 * ciphertext as Base64 text. Each call builds a fresh cipher from the current configuration, so
 * both directions read whatever key value is configured at that moment. Failures are logged and
 * reported as a null result rather than thrown.
 */
package com.telsaria.thesis.core.app.legaldoc;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.config.ThesisConfig;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.annotation.ManagedBean;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(OperatorEdmTools.NAME)
public class OperatorEdmToolsImpl implements OperatorEdmTools {

    public static final String NAME = "ts_OperatorEdmManager";

    @Inject
    protected Configuration configuration;

    protected Log log = LogFactory.getLog(OperatorEdmToolsImpl.class);

    @Override
    public String encryptPassword(String originalPassword) {
        String encryptedPassword = null;
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            // Plain text goes through the platform default charset; a null password throws inside
            // the try, so the catch turns it into a null return.
            byte[] encrypted = cipher.doFinal(originalPassword.getBytes());// Encrypt
            encryptedPassword = Base64.encodeBase64String(encrypted);//Encode to string
        } catch (Exception e) {
            log.error("Could not encrypt operator edm password", e);
        }
        return encryptedPassword;
    }

    @Override
    public String decryptPassword(String encryptedPassword) {
        String decryptedPassword = null;
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            byte[] encBytes = Base64.decodeBase64(encryptedPassword.getBytes());//Decode to bytes
            byte[] decryptedBytes = cipher.doFinal(encBytes);
            // Decoded with the platform default charset, matching how encryptPassword took the
            // bytes.
            decryptedPassword = new String(decryptedBytes);
        } catch (Exception e) {
            log.error("Could not decrypt operator edm password", e);
        }
        return decryptedPassword;
    }

    protected Cipher getCipher(int cipherMode) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // The key string's bytes become the AES key, so their length must be a valid AES key size
        // of 16, 24 or 32 bytes; any other length makes init throw, which both callers log before
        // returning null.
        Key aesKey = new SecretKeySpec(configuration.getConfig(ThesisConfig.class).getOperatorEdmPasswordKey().getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(cipherMode, aesKey);
        return cipher;
    }
}
