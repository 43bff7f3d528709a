/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.SignerId: selects the
 * signer's certificate by issuer and serial number, or by subject key identifier.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.cert.X509CertSelector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;

public class SignerId extends X509CertSelector {

    SignerId(org.bouncycastle.cms.SignerId sid) {
        try {
            if (sid.getIssuer() != null) {
                setIssuer(sid.getIssuer().getEncoded(ASN1Encoding.DER));
            }
            setSerialNumber(sid.getSerialNumber());
            if (sid.getSubjectKeyIdentifier() != null) {
                setSubjectKeyIdentifier(new DEROctetString(sid.getSubjectKeyIdentifier()).getEncoded(ASN1Encoding.DER));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad signer id", e);
        }
    }
}
