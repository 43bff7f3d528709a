/*
 * JAXB binding for the signature details of an acceptance certificate: optional Official and
 * Attorney child elements plus an optional SignatureDate attribute. The propOrder puts Official
 * before Attorney in the output, and either child is left out when its field is null.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AcceptanceCertificateSignatureInfo complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AcceptanceCertificateSignatureInfo", propOrder = {
        "official",
        "attorney"
})
public class AcceptanceCertificateSignatureInfo {

    @XmlElement(name = "Official")
    protected Official official;
    @XmlElement(name = "Attorney")
    protected Attorney attorney;
    // The date is kept as text, so its format is whatever the caller supplies. Nothing here parses
    // or checks it.
    @XmlAttribute(name = "SignatureDate")
    protected String signatureDate;

    public Official getOfficial() {
        return official;
    }

    public void setOfficial(Official value) {
        this.official = value;
    }

    public Attorney getAttorney() {
        return attorney;
    }

    public void setAttorney(Attorney value) {
        this.attorney = value;
    }

    public String getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(String value) {
        this.signatureDate = value;
    }

}
