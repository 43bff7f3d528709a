/*
 * Serializable holder for one certPath string, whose setter returns the same object so calls can
 * be chained.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.signature;

import java.io.Serializable;

public class CertPathResponse implements Serializable {
    protected String certPath;

    public String getCertPath() {
        return certPath;
    }

    public CertPathResponse setCertPath(String certPath) {
        this.certPath = certPath;
        return this;
    }
}
