/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.CMSException.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSException extends Exception {

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Exception cause) {
        super(message, cause);
    }
}
