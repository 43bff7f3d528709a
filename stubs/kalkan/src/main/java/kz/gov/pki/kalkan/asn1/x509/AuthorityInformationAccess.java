/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.x509.AuthorityInformationAccess,
 * parsed by BouncyCastle.
 */
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.DERObject;

public class AuthorityInformationAccess {

    private final org.bouncycastle.asn1.x509.AuthorityInformationAccess access;

    private AuthorityInformationAccess(org.bouncycastle.asn1.x509.AuthorityInformationAccess access) {
        this.access = access;
    }

    public static AuthorityInformationAccess getInstance(Object object) {
        // Kalkan returns an AuthorityInformationAccess argument unchanged; this stub lacks that
        // check, so BouncyCastle throws IllegalArgumentException for it.
        if (object instanceof DERObject) {
            object = ((DERObject) object).toASN1Primitive();
        }
        return new AuthorityInformationAccess(org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(object));
    }

    public AccessDescription[] getAccessDescriptions() {
        org.bouncycastle.asn1.x509.AccessDescription[] descriptions = access.getAccessDescriptions();
        AccessDescription[] result = new AccessDescription[descriptions.length];
        for (int i = 0; i < descriptions.length; i++) {
            result[i] = new AccessDescription(descriptions[i]);
        }
        return result;
    }
}
