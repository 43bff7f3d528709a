/*
 * Hands out a new CryptoProCertValidator on every call, with no configuration.
 */
package com.telsaria.thesis.assistant.signature;

public class CertValidatorFactory {

    public static CertValidator getCertPathValidator() {
        return new CryptoProCertValidator();
    }
}
