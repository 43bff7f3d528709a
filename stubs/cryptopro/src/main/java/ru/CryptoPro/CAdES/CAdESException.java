/*
 * Part of the stand-in for the CryptoPro CAdES API: the error the stand-in CAdESSignature.verify
 * throws for a signature that does not check out.
 */
package ru.CryptoPro.CAdES;

public class CAdESException extends Exception {

    public CAdESException(String message) {
        super(message);
    }

    public CAdESException(String message, Throwable cause) {
        super(message, cause);
    }
}
