/*
 * Encrypts and decrypts strings with an RSA key pair that lives only in this instance's memory.
 * The pair is generated lazily on the first call to getPublicKey or getPrivateKey and kept as
 * encoded bytes, which encrypt, decrypt and getPublicKeyString turn back into key objects on each
 * call. Failures are logged at debug level and answered with a fallback instead of an exception:
 * the input text comes back unchanged, or an empty string for the key text.
 */
package com.telsaria.thesis.portal.ws;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncryptWebServiceBean implements EncryptWebService {
    private static Log log = LogFactory.getLog(EncryptWebServiceBean.class);

    public static final String KEY_GENERATION_ALGORITHM = "RSA";
    public static final String CHARSET_NAME = "UTF-8";
    /**
     * Key size in bits passed to the generator; 1048 bits gives a 131-byte modulus, so with PKCS#1
     * v1.5 padding at most 120 bytes of UTF-8 plaintext fit in one encrypt call.
     */
    public static final int KEY_SIZE = 1048;

    /**
     * Both fields hold encoded key bytes, PKCS#8 for the private key and X.509 for the public one,
     * matching the specs used to rebuild them.
     */
    protected byte[] privateKey;
    protected byte[] publicKey;

    private void generateKeys() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_GENERATION_ALGORITHM);
        kpg.initialize(KEY_SIZE);
        // Both keys come from one pair and are stored together, so whichever getter runs first
        // fills both fields and the other getter then finds its key already set.
        KeyPair kp = kpg.genKeyPair();
        setPublicKey(kp.getPublic());
        setPrivateKey(kp.getPrivate());
    }

    protected void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey.getEncoded();
    }

    protected void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey.getEncoded();
    }

    /**
     * Synchronized on the instance like getPublicKey, so concurrent first calls cannot generate
     * two different pairs.
     */
    protected synchronized byte[] getPrivateKey() {
        if (privateKey == null) {
            try {
                generateKeys();
            } catch (NoSuchAlgorithmException e) {
                log.debug("No such algorithm " + KEY_GENERATION_ALGORITHM, e);
                // Returning null makes encrypt and decrypt pass their input through unchanged.
                return null;
            } catch (UnsupportedEncodingException e) {
                log.debug(e.getMessage(), e);
                return null;
            }
        }
        return privateKey;
    }

    public synchronized byte[] getPublicKey() {
        if (publicKey == null) {
            try {
                generateKeys();
            } catch (NoSuchAlgorithmException e) {
                log.debug("No such algorithm " + KEY_GENERATION_ALGORITHM, e);
                return null;
            } catch (UnsupportedEncodingException e) {
                log.debug(e.getMessage(), e);
                return null;
            }
        }
        return publicKey;
    }

    @Override
    public String getPublicKeyString() {
        byte[] key = getPublicKey();
        if (key == null)
            return "";

        try {
            // The key bytes are Base64-encoded so the key can travel as text.
            return new String(Base64.encodeBase64(key), CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
            return "";
        }
    }

    @Override
    public String decrypt(String encryptedText) {
        byte[] privateKey = getPrivateKey();
        if (privateKey == null)
            return encryptedText;

        try {
            PrivateKey key = KeyFactory.getInstance(KEY_GENERATION_ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(privateKey));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Input is Base64 text as produced by encrypt; it is decoded, decrypted and read back
            // as UTF-8. A null input throws NullPointerException, which no catch here handles.
            return new String(cipher.doFinal(Base64.decodeBase64(encryptedText.getBytes(CHARSET_NAME))), CHARSET_NAME);
        } catch (InvalidKeySpecException e) {
            log.debug("Invalide key spec " + privateKey, e);
        } catch (NoSuchAlgorithmException e) {
            log.debug("No such algorithm " + KEY_GENERATION_ALGORITHM, e);
        } catch (InvalidKeyException e) {
            log.debug("Invalide key", e);
        } catch (NoSuchPaddingException e) {
            log.debug("No such padding RSA/ECB/PKCS1Padding", e);
        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        }

        return encryptedText;
    }

    @Override
    public String encrypt(String plainText) {
        byte[] publicKey = getPublicKey();
        if (publicKey == null)
            return plainText;

        PublicKey key = null;
        try {
            key = KeyFactory.getInstance(KEY_GENERATION_ALGORITHM).generatePublic(new X509EncodedKeySpec(publicKey));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Plaintext goes in as UTF-8 bytes and the ciphertext comes back Base64-encoded, the
            // form decrypt expects; text longer than the padding allows throws
            // IllegalBlockSizeException and falls back to the plain text.
            return new String(Base64.encodeBase64(cipher.doFinal(plainText.getBytes(CHARSET_NAME))), CHARSET_NAME);
        } catch (InvalidKeySpecException e) {
            log.debug("Invalide key spec " + publicKey, e);
        } catch (NoSuchAlgorithmException e) {
            log.debug("No such algorithm " + KEY_GENERATION_ALGORITHM, e);
        } catch (InvalidKeyException e) {
            log.debug("Invalide key", e);
        } catch (NoSuchPaddingException e) {
            log.debug("No such padding RSA/ECB/PKCS1Padding", e);
        } catch (BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException e) {
            log.debug(e.getMessage(), e);
        }
        return plainText;
    }
}
