/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.x509.AccessDescription.
 */
package kz.gov.pki.kalkan.asn1.x509;

public class AccessDescription {

    private final org.bouncycastle.asn1.x509.AccessDescription description;

    AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
        this.description = description;
    }

    public GeneralName getAccessLocation() {
        return new GeneralName(description.getAccessLocation());
    }
}
