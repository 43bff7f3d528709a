package com.telsaria.thesis.reminder.ws.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Password transforms of the login sequence. With the standard authentication the server gets the
 * plain hash of the password (SHA-1 or MD5 in hex, as GetCryptType says) and salts it itself;
 * with domain authentication it gets the password encrypted with the RSA public key of
 * GetPublicKey, which its encrypt service decrypts (RSA/ECB/PKCS1Padding, Base64 text).
 */
public class SecurityUtils {

    public static final String RSA = "RSA";
    public static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

    public static String MD5(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The plain SHA-1 hash of the password. The login is not part of the hash: the server adds the
     * user's own salt to what it receives.
     */
    public static String SHA1(String password, String login) {
        return DigestUtils.sha1Hex(password.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptRSA(String text, byte[] publicKey) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance(RSA_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new String(Base64.encodeBase64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))),
                StandardCharsets.UTF_8);
    }

    /**
     * Reads a password kept in an encrypted form by earlier versions. No key for that form ships
     * with this version, so any stored value is refused and the caller falls back to the Base64
     * form that ConfigWorker writes now.
     */
    public static String decrypt(String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("Stored password is not in the encrypted form");
    }
}
