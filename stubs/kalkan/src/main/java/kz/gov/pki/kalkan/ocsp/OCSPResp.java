/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.OCSPResp: an OCSP response, read by
 * BouncyCastle.
 */
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.io.InputStream;

public class OCSPResp {

    private final org.bouncycastle.cert.ocsp.OCSPResp response;

    public OCSPResp(InputStream in) throws IOException {
        response = new org.bouncycastle.cert.ocsp.OCSPResp(in);
    }

    public int getStatus() {
        return response.getStatus();
    }

    /**
     * A BasicOCSPResp for a basic response, or null when the response carries no body.
     */
    public Object getResponseObject() throws OCSPException {
        try {
            Object object = response.getResponseObject();
            return object instanceof org.bouncycastle.cert.ocsp.BasicOCSPResp
                    ? new BasicOCSPResp((org.bouncycastle.cert.ocsp.BasicOCSPResp) object) : object;
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException("Problem decoding object", e);
        }
    }
}
