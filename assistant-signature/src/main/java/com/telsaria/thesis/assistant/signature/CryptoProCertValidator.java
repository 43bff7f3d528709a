package com.telsaria.thesis.assistant.signature;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Checks that each certificate of the chain is issued by the next one, up to the last
 * certificate, which is taken as the trusted root. Revocation is not checked.
 */
public class CryptoProCertValidator implements CertValidator {

    private static Logger log = LogManager.getLogger(CryptoProCertValidator.class);

    @Override
    public boolean validateCertChain(Certificate[] certs) {
        if (certs == null || certs.length == 0) {
            return false;
        }
        try {
            X509Certificate root = (X509Certificate) certs[certs.length - 1];
            // The root is the trust anchor, so the path to validate ends just below it.
            int pathLength = certs.length > 1 ? certs.length - 1 : 1;
            CertPath certPath = CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(certs).subList(0, pathLength));
            PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(certPath, parameters);
            return true;
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            return false;
        }
    }
}
