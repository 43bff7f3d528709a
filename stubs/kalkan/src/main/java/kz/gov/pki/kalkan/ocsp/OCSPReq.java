/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.OCSPReq: an OCSP request, read and
 * encoded by BouncyCastle.
 */
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class OCSPReq {

    private final org.bouncycastle.cert.ocsp.OCSPReq request;

    OCSPReq(org.bouncycastle.cert.ocsp.OCSPReq request) {
        this.request = request;
    }

    public OCSPReq(byte[] request) throws IOException {
        this(new org.bouncycastle.cert.ocsp.OCSPReq(request));
    }

    /**
     * The DER-encoded OCTET STRING holding the extension's value, or null.
     */
    public byte[] getExtensionValue(String oid) {
        Extension extension = request.getExtension(new ASN1ObjectIdentifier(oid));
        try {
            return extension == null ? null : extension.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("Error encoding extension", e);
        }
    }

    public byte[] getEncoded() throws IOException {
        return request.getEncoded();
    }
}
