/*
 * JAXB binding for a reference to a signer's certificate, carried as two optional attributes: the
 * raw certificate bytes and a thumbprint string. Either, both or neither may be set, and nothing
 * here checks that they match.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SignerReferenceInfo complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerReferenceInfo")
public class SignerReferenceInfo {

    /**
     * JAXB writes a byte[] attribute as base64 text by default. The setter stores the array
     * reference itself, so later changes to that array show in the output.
     */
    @XmlAttribute(name = "CertificateBytes")
    protected byte[] certificateBytes;
    @XmlAttribute(name = "CertificateThumbprint")
    protected String certificateThumbprint;

    public byte[] getCertificateBytes() {
        return certificateBytes;
    }

    public void setCertificateBytes(byte[] value) {
        this.certificateBytes = value;
    }

    public String getCertificateThumbprint() {
        return certificateThumbprint;
    }

    public void setCertificateThumbprint(String value) {
        this.certificateThumbprint = value;
    }
}
