/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.OCSPReqGenerator: builds an unsigned
 * OCSP request with BouncyCastle.
 */
package kz.gov.pki.kalkan.ocsp;

import kz.gov.pki.kalkan.asn1.x509.X509Extensions;

import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

public class OCSPReqGenerator {

    private final OCSPReqBuilder builder = new OCSPReqBuilder();

    public void addRequest(CertificateID certId) {
        builder.addRequest(certId.id);
    }

    public void setRequestExtensions(X509Extensions extensions) {
        builder.setRequestExtensions(extensions.toExtensions());
    }

    public OCSPReq generate() throws OCSPException {
        try {
            return new OCSPReq(builder.build());
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException("Error generating request", e);
        }
    }
}
