/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.ASN1InputStream: reads ASN.1 objects
 * with BouncyCastle's parser.
 */
package kz.gov.pki.kalkan.asn1;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1InputStream extends FilterInputStream {

    private final org.bouncycastle.asn1.ASN1InputStream in;

    public ASN1InputStream(InputStream is) {
        this(new org.bouncycastle.asn1.ASN1InputStream(is));
    }

    public ASN1InputStream(byte[] input) {
        this(new ByteArrayInputStream(input));
    }

    private ASN1InputStream(org.bouncycastle.asn1.ASN1InputStream in) {
        super(in);
        this.in = in;
    }

    /**
     * The next object, or null at the end of the stream.
     */
    public DERObject readObject() throws IOException {
        ASN1Primitive primitive = in.readObject();
        return primitive == null ? null : DERObject.of(primitive);
    }
}
