/*
 * JAXB-bound holder for the signing details of an acceptance certificate: an Official element, an
 * Attorney element and a SignatureDate attribute, exposed through plain get/set pairs.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the fields directly, so the getters and setters below
 * serve only Java callers. propOrder puts Official before Attorney in the output, whatever order
 * they are set in.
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
