/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.DEROctetString.
 */
package kz.gov.pki.kalkan.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DEROctetString extends DERObject {

    public DEROctetString(byte[] octets) {
        super(new org.bouncycastle.asn1.DEROctetString(octets));
    }

    /**
     * An octet string holding the DER encoding of the given object.
     */
    public DEROctetString(DERObject object) {
        super(encode(object));
    }

    private static ASN1Primitive encode(DERObject object) {
        try {
            return new org.bouncycastle.asn1.DEROctetString(object.getEncoded());
        } catch (IOException e) {
            throw new IllegalArgumentException("Error encoding object", e);
        }
    }

    public static DEROctetString getInstance(Object object) {
        if (object instanceof DEROctetString) {
            return (DEROctetString) object;
        }
        if (object instanceof DERObject) {
            object = ((DERObject) object).toASN1Primitive();
        }
        return new DEROctetString(ASN1OctetString.getInstance(object).getOctets());
    }

    public byte[] getOctets() {
        return ((ASN1OctetString) primitive).getOctets();
    }
}
