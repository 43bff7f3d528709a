/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.BasicOCSPResp: the body of an OCSP
 * response, its signature checked by BouncyCastle.
 */
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResp {

    private final org.bouncycastle.cert.ocsp.BasicOCSPResp response;

    BasicOCSPResp(org.bouncycastle.cert.ocsp.BasicOCSPResp response) {
        this.response = response;
    }

    public boolean verify(PublicKey key, String provider) throws OCSPException {
        try {
            return response.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(key));
        } catch (OperatorCreationException | org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException("Exception processing signature", e);
        }
    }

    public X509Certificate[] getCerts(String provider) throws NoSuchProviderException, OCSPException {
        X509CertificateHolder[] holders = response.getCerts();
        X509Certificate[] certs = new X509Certificate[holders.length];
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        try {
            for (int i = 0; i < holders.length; i++) {
                // With an unknown provider name and at least one certificate, the converter raises
                // a CertificateException, so this stub reports it as OCSPException and never
                // throws the declared NoSuchProviderException, which Kalkan throws for it.
                certs[i] = converter.getCertificate(holders[i]);
            }
        } catch (CertificateException e) {
            throw new OCSPException("Can't re-encode certificate", e);
        }
        return certs;
    }

    /**
     * The DER-encoded OCTET STRING holding the extension's value, or null.
     */
    public byte[] getExtensionValue(String oid) {
        Extension extension = response.getExtension(new ASN1ObjectIdentifier(oid));
        try {
            return extension == null ? null : extension.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("Error encoding extension", e);
        }
    }

    public SingleResp[] getResponses() {
        org.bouncycastle.cert.ocsp.SingleResp[] responses = response.getResponses();
        SingleResp[] result = new SingleResp[responses.length];
        for (int i = 0; i < responses.length; i++) {
            result[i] = new SingleResp(responses[i]);
        }
        return result;
    }
}
