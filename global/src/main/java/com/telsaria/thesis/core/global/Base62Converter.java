package com.telsaria.thesis.core.global;

/**
 * Writes numbers in base 62 (digits, then lower-case, then upper-case letters), for short codes
 * that fit in a link.
 */
public final class Base62Converter {

    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Base62Converter() {
    }

    /**
     * A non-negative number in base 62; 0 gives "0".
     */
    public static String encode(long value) {
        if (value < 0)
            throw new IllegalArgumentException("Negative value: " + value);
        if (value == 0)
            return "0";
        StringBuilder sb = new StringBuilder();
        while (value > 0) {
            sb.append(ALPHABET.charAt((int) (value % 62)));
            value /= 62;
        }
        return sb.reverse().toString();
    }

    /**
     * A short code made of a hash and a time stamp, both non-negative: the two base 62 numbers one
     * after the other, so codes made at different moments for the same hash differ.
     */
    public static String generateSimpleString(int hash, long timeMillis) {
        return encode(hash) + encode(timeMillis);
    }
}
