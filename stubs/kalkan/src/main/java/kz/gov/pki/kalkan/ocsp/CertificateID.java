/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.CertificateID: the OCSP identifier of
 * a certificate (hashes of the issuer's name and key, and the serial number), computed by
 * BouncyCastle. HASH_GOST34311 is given the object identifier of GOST R 34.11-94, the hash that
 * GOST 34.311-95 adopts, so the digest is the one BouncyCastle offers for it.
 */
package kz.gov.pki.kalkan.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CertificateID {

    public static final String HASH_GOST34311 = "1.2.643.2.2.9";

    final org.bouncycastle.cert.ocsp.CertificateID id;

    public CertificateID(String hashAlgorithm, X509Certificate issuerCert, BigInteger number, String provider)
            throws OCSPException {
        try {
            id = new org.bouncycastle.cert.ocsp.CertificateID(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()
                            .get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithm))),
                    new JcaX509CertificateHolder(issuerCert), number);
        } catch (Exception e) {
            throw new OCSPException("Problem creating ID", e);
        }
    }
}
