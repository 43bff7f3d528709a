/*
 * Declares building a Base64 certificate path string from a certificate string.
 */
package com.telsaria.thesis.core.app.mobile.rest;

public interface MobileClientSignatureService {

    String NAME = "thesis_mobileClientSignatureService";

    String buildCertPathBase64(String certificate);
}
