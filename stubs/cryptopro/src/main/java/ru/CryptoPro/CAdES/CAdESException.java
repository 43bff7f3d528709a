/*
 * Stand-in for the CryptoPro CAdES API exception type ru.CryptoPro.CAdES.exception.CAdESException,
 * thrown by the stand-in CAdESSignature.verify.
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
