/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.x509.GeneralName.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;

public class GeneralName {

    private final org.bouncycastle.asn1.x509.GeneralName name;

    GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
        this.name = name;
    }

    public int getTagNo() {
        return name.getTagNo();
    }

    public DERObject getName() {
        return DERObject.of(name.getName().toASN1Primitive());
    }
}
