/*
 * Maps the GOST hash OIDs used in signatures to the algorithm names that CryptoProHelper passes to
 * MessageDigest.getInstance.
 */
package com.telsaria.thesis.cryptopro.global.cryptopro;

public enum HashAlgorithm {
    GOST3411("GOST3411", "1.2.643.2.2.19"),
    GOST3411_2012_256("GOST3411_2012_256", "1.2.643.7.1.1.1.1"),
    GOST3411_2012_512("GOST3411_2012_512", "1.2.643.7.1.1.1.2")
    ;

    private String name;
    private String value;

    HashAlgorithm(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants for an exact OID match and returns null for an unknown or null value.
     */
    public static HashAlgorithm fromValue(String value) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.getValue().equals(value)) {
                return algorithm;
            }
        }
        return null;
    }
}
