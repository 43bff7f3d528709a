/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.RevokedStatus.
 */
package kz.gov.pki.kalkan.ocsp;

import java.util.Date;

public class RevokedStatus {

    private final org.bouncycastle.cert.ocsp.RevokedStatus status;

    RevokedStatus(org.bouncycastle.cert.ocsp.RevokedStatus status) {
        this.status = status;
    }

    public Date getRevocationTime() {
        return status.getRevocationTime();
    }

    public boolean hasRevocationReason() {
        return status.hasRevocationReason();
    }

    public int getRevocationReason() {
        return status.getRevocationReason();
    }
}
