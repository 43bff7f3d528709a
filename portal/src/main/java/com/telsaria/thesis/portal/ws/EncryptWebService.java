/*
 * Exposes a public key as text and encrypts and decrypts strings with it.
 */
package com.telsaria.thesis.portal.ws;

public interface EncryptWebService {

    String NAME = "reminderSecurityService";

    String getPublicKeyString();

    String decrypt(String encryptedText);

    String encrypt(String plainText);

}
