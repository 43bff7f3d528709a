/*
 * Contract for checking a certificate chain, answering true or false.
 */
package com.telsaria.thesis.assistant.signature;

import java.security.cert.Certificate;

public interface CertValidator {

    boolean validateCertChain(Certificate[] certs);
}
