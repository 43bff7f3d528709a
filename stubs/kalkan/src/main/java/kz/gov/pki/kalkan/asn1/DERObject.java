/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.DERObject: an ASN.1 object, held as a
 * BouncyCastle ASN1Primitive.
 */
package kz.gov.pki.kalkan.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERObject {

    protected final ASN1Primitive primitive;

    protected DERObject(ASN1Primitive primitive) {
        this.primitive = primitive;
    }

    /**
     * Wraps a BouncyCastle object in the matching stand-in type.
     */
    public static DERObject of(ASN1Primitive primitive) {
        // Only octet strings, IA5 strings and object identifiers get their own types here; others,
        // such as sequences, stay a plain DERObject, unlike the library's specific subclasses.
        if (primitive instanceof ASN1OctetString) {
            return new DEROctetString(((ASN1OctetString) primitive).getOctets());
        }
        if (primitive instanceof ASN1IA5String) {
            return new DERIA5String((ASN1IA5String) primitive);
        }
        if (primitive instanceof ASN1ObjectIdentifier) {
            return new DERObjectIdentifier(((ASN1ObjectIdentifier) primitive).getId());
        }
        return new DERObject(primitive);
    }

    public ASN1Primitive toASN1Primitive() {
        return primitive;
    }

    public byte[] getEncoded() throws IOException {
        return primitive.getEncoded(ASN1Encoding.DER);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DERObject && primitive.equals(((DERObject) o).primitive);
    }

    @Override
    public int hashCode() {
        return primitive.hashCode();
    }
}
