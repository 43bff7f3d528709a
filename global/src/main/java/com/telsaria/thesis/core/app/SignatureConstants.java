/*
 * Holds the string names of three digital signature kinds as shared constants.
 */
package com.telsaria.thesis.core.app;

public class SignatureConstants {
    public static final String STANDARD_NAME = "standard";
    public static final String CRYPTO_PRO_NAME = "CryptoPro";
    public static final String KAZAKHSTAN_DIGITAL_SIGNATURE = "KazakhstanDS";
}
