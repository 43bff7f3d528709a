/*
 * Customs-declaration data marshalled as three optional attributes: Country, HyphenCountry and
 * DeclarationNumber.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomsDeclarationWithHyphens")
public class CustomsDeclarationWithHyphens {

    @XmlAttribute(name = "Country")
    protected String country;
    @XmlAttribute(name = "HyphenCountry")
    protected String hyphenCountry;
    @XmlAttribute(name = "DeclarationNumber")
    protected String declarationNumber;

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Returns "false" while the field is null. With FIELD access, though, JAXB reads the field
     * rather than this getter, so an unset value is left out of the XML instead of being written
     * as false. Only Java callers see the default.
     */
    public String getHyphenCountry() {
        if (hyphenCountry == null) {
            return "false";
        } else {
            return hyphenCountry;
        }
    }

    /**
     * Passing null here brings back the "false" default that getHyphenCountry reports.
     */
    public void setHyphenCountry(String value) {
        this.hyphenCountry = value;
    }

    public String getDeclarationNumber() {
        return declarationNumber;
    }

    public void setDeclarationNumber(String value) {
        this.declarationNumber = value;
    }

}
