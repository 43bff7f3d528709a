/*
 * Accepts a base64 certificate from the mobile client and returns the certificate path the
 * signature service builds for it, wrapped in a CertPathResponse.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientSignatureService;
import com.telsaria.thesis.core.app.mobile.rest.dto.signature.CertPathResponse;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(Signatures.NAME)
@RequestMapping(value = "/signatures", produces = "application/json;charset=UTF-8")
public class Signatures {

    public static final String NAME = "thesis_SignaturesRestController";

    @Inject
    protected MobileClientSignatureService signatureService;

    /**
     * POST /signatures/build-cert-path reads the "certificate" entry of the JSON body. A missing
     * entry passes null to the service, and a non-string value fails the cast with
     * ClassCastException. The service's base64 result is set on a new CertPathResponse and
     * returned with status 200.
     */
    @RequestMapping(value = "/build-cert-path", method = RequestMethod.POST)
    public ResponseEntity<CertPathResponse> createCard(@RequestBody Map<String, Object> requestBody) {
        String certificateBase64 = (String) requestBody.get("certificate");

        String certPath = signatureService.buildCertPathBase64(certificateBase64);

        return new ResponseEntity<>(new CertPathResponse().setCertPath(certPath), HttpStatus.OK);
    }

}
