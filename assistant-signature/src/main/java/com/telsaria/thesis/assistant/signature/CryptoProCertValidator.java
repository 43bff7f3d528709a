package com.telsaria.thesis.assistant.signature;

import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Checks that each certificate of the chain is issued by the next one, up to the last
 * certificate, the root, which must be one of the trusted certificates of the configured trust
 * store (javax.net.ssl.trustStore) or else of the one installed with the JRE. Revocation is not
 * checked.
 */
public class CryptoProCertValidator implements CertValidator {

    private static Logger log = LogManager.getLogger(CryptoProCertValidator.class);

    @Override
    public boolean validateCertChain(Certificate[] certs) {
        if (certs == null || certs.length == 0) {
            return false;
        }
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate trusted : ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(trusted, null));
            }
            // The root must be a trusted certificate, so the path to validate ends just below it.
            int pathLength = certs.length > 1 ? certs.length - 1 : 1;
            CertPath certPath = CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(certs).subList(0, pathLength));
            PKIXParameters parameters = new PKIXParameters(anchors);
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(certPath, parameters);
            return true;
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            return false;
        }
    }
}
