/*
 * Decodes the Base64 certificate, then climbs issuer by issuer through the JVM's trusted
 * certificates. Each step takes a trusted certificate whose subject equals the current issuer and
 * whose key verifies the current signature. The chain built so far becomes a CertPath, encoded as
 * PKCS#7 and returned in Base64. Any failure is rethrown as an unchecked exception.
 */
package com.telsaria.thesis.core.app.mobile.rest.signature;

import javax.annotation.ManagedBean;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Builds the certification path of a signer's certificate sent by the mobile client: the certificate
 * followed by its issuers found among the server's trusted certificates, PKCS#7-encoded in Base64.
 */
@ManagedBean(MobileClientCertPathBuilder.NAME)
public class MobileClientCertPathBuilder {

    public static final String NAME = "thesis_MobileClientCertPathBuilder";

    public String buildCertPathBase64(String certificateBase64) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificateBase64)));
            X509Certificate[] trusted = getTrustedCertificates();
            List<X509Certificate> chain = new ArrayList<>();
            chain.add(certificate);
            X509Certificate current = certificate;
            // Stops at a self-signed certificate, when no trusted issuer is found, or when an
            // issuer is already in the chain, which prevents a cycle; the chain can therefore hold
            // only the given certificate.
            while (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                X509Certificate issuer = findIssuer(current, trusted);
                if (issuer == null || chain.contains(issuer)) {
                    break;
                }
                chain.add(issuer);
                current = issuer;
            }
            CertPath certPath = factory.generateCertPath(chain);
            return Base64.getEncoder().encodeToString(certPath.getEncoded("PKCS7"));
        } catch (Exception e) {
            throw new RuntimeException("Unable to build the certificate path", e);
        }
    }

    protected X509Certificate findIssuer(X509Certificate certificate, X509Certificate[] candidates) {
        for (X509Certificate candidate : candidates) {
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                try {
                    // A matching name is not enough: the first candidate whose public key verifies
                    // the signature is chosen.
                    certificate.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception e) {
                    // another certificate of the same name may have signed it
                }
            }
        }
        return null;
    }

    protected X509Certificate[] getTrustedCertificates() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null key store makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return ((X509TrustManager) tm).getAcceptedIssuers();
            }
        }
        // Without an X.509 trust manager no issuer is found, and the path holds only the given
        // certificate.
        return new X509Certificate[0];
    }
}
