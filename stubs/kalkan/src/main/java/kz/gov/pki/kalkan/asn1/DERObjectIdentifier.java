/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.DERObjectIdentifier.
 */
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends DERObject {

    public DERObjectIdentifier(String identifier) {
        super(new ASN1ObjectIdentifier(identifier));
    }

    public String getId() {
        return ((ASN1ObjectIdentifier) primitive).getId();
    }
}
