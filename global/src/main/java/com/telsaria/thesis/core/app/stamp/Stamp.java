package com.telsaria.thesis.core.app.stamp;

import java.io.Serializable;

/**
 * A stamp offered for a document file: its configuration, the name shown in the stamp list and,
 * for a digital-signature stamp, the certificate whose data it draws.
 */
public class Stamp implements Serializable {

    private static final long serialVersionUID = 3386310949176384123L;

    protected StampConfiguration configuration;

    protected String name;

    protected SignatureCertificate signatureCertificate;

    public Stamp(StampConfiguration configuration, String name) {
        this.configuration = configuration;
        this.name = name;
    }

    public StampConfiguration getConfiguration() {
        return configuration;
    }

    public String getName() {
        return name;
    }

    public SignatureCertificate getSignatureCertificate() {
        return signatureCertificate;
    }

    public void setSignatureCertificate(SignatureCertificate signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    /**
     * The stamp list shows stamps by their name.
     */
    @Override
    public String toString() {
        return name;
    }
}
