/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.asn1.x509.X509Extensions: a set of
 * extensions keyed by object identifier, turned into BouncyCastle Extensions where it is used.
 */
package kz.gov.pki.kalkan.asn1.x509;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

public class X509Extensions {

    public static final DERObjectIdentifier AuthorityInfoAccess =
            new DERObjectIdentifier(Extension.authorityInfoAccess.getId());

    private final Hashtable<?, ?> extensions;

    public X509Extensions(Hashtable extensions) {
        this.extensions = extensions;
    }

    public Extensions toExtensions() {
        List<Extension> list = new ArrayList<>();
        for (Map.Entry<?, ?> entry : extensions.entrySet()) {
            X509Extension extension = (X509Extension) entry.getValue();
            list.add(new Extension(new ASN1ObjectIdentifier(((DERObjectIdentifier) entry.getKey()).getId()),
                    extension.isCritical(), extension.getValue().getOctets()));
        }
        return new Extensions(list.toArray(new Extension[0]));
    }
}
