/*
 * Builds a certificate path as a service by passing the Base64-encoded certificate straight to
 * MobileClientCertPathBuilder and returning its Base64 result unchanged.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientSignatureService;
import com.telsaria.thesis.core.app.mobile.rest.signature.MobileClientCertPathBuilder;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientSignatureService")
public class MobileClientSignatureServiceImpl implements MobileClientSignatureService {

    @Inject
    protected MobileClientCertPathBuilder mobileClientCertPathBuilder;

    @Override
    public String buildCertPathBase64(String certificateBase64) {
        return mobileClientCertPathBuilder.buildCertPathBase64(certificateBase64);
    }
}
