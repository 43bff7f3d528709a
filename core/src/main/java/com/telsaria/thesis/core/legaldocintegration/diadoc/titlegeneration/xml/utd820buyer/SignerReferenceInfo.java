package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Both attributes are optional and set on their own; nothing here requires that exactly one of
 * them is present.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerReferenceInfo")
public class SignerReferenceInfo {

    /**
     * A byte[] attribute is written as base64 text by default, for example bytes {1,2,3} become
     * "AQID".
     */
    @XmlAttribute(name = "CertificateBytes")
    protected byte[] certificateBytes;
    @XmlAttribute(name = "CertificateThumbprint")
    protected String certificateThumbprint;

    /**
     * Gets the value of the certificateBytes property.
     *
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getCertificateBytes() {
        return certificateBytes;
    }

    /**
     * Sets the value of the certificateBytes property.
     *
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setCertificateBytes(byte[] value) {
        // Stores the caller's array itself, so later changes to that array show up in the XML.
        this.certificateBytes = value;
    }

    /**
     * Gets the value of the certificateThumbprint property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCertificateThumbprint() {
        return certificateThumbprint;
    }

    /**
     * Sets the value of the certificateThumbprint property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCertificateThumbprint(String value) {
        this.certificateThumbprint = value;
    }

}
