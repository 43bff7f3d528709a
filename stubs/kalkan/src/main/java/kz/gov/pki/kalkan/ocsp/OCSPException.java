/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.OCSPException.
 */
package kz.gov.pki.kalkan.ocsp;

public class OCSPException extends Exception {

    public OCSPException(String message) {
        super(message);
    }

    public OCSPException(String message, Exception cause) {
        super(message, cause);
    }
}
