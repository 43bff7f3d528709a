/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.DERIA5String.
 */
package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1IA5String;

public class DERIA5String extends DERObject {

    DERIA5String(ASN1IA5String string) {
        super(string.toASN1Primitive());
    }

    public static DERIA5String getInstance(Object object) {
        if (object instanceof DERIA5String) {
            return (DERIA5String) object;
        }
        if (object instanceof DERObject) {
            object = ((DERObject) object).toASN1Primitive();
        }
        return new DERIA5String(org.bouncycastle.asn1.DERIA5String.getInstance(object));
    }

    public String getString() {
        return ((ASN1IA5String) primitive).getString();
    }
}
