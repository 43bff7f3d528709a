/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.SingleResp: the status of one
 * certificate in an OCSP response.
 */
package kz.gov.pki.kalkan.ocsp;

public class SingleResp {

    private final org.bouncycastle.cert.ocsp.SingleResp response;

    SingleResp(org.bouncycastle.cert.ocsp.SingleResp response) {
        this.response = response;
    }

    /**
     * Null for a good certificate, else a RevokedStatus or an UnknownStatus.
     */
    public Object getCertStatus() {
        org.bouncycastle.cert.ocsp.CertificateStatus status = response.getCertStatus();
        if (status instanceof org.bouncycastle.cert.ocsp.RevokedStatus) {
            return new RevokedStatus((org.bouncycastle.cert.ocsp.RevokedStatus) status);
        }
        if (status instanceof org.bouncycastle.cert.ocsp.UnknownStatus) {
            return new UnknownStatus();
        }
        return null;
    }
}
