package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CustomsDeclarationWithHyphens complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomsDeclarationWithHyphens")
public class CustomsDeclarationWithHyphens {

    /**
     * All three attributes are optional, and any that are null are left out of the XML.
     */
    @XmlAttribute(name = "Country")
    protected String country;
    @XmlAttribute(name = "HyphenCountry")
    protected String hyphenCountry;
    @XmlAttribute(name = "DeclarationNumber")
    protected String declarationNumber;

    /**
     * Gets the value of the country property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * A null hyphenCountry is reported as the string "false", so callers never get null from this
     * getter. The field itself stays null, and JAXB reads the field, so the attribute is still
     * left out of the XML.
     */
    public String getHyphenCountry() {
        if (hyphenCountry == null) {
            return "false";
        } else {
            return hyphenCountry;
        }
    }

    /**
     * Sets the value of the hyphenCountry property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setHyphenCountry(String value) {
        this.hyphenCountry = value;
    }

    /**
     * Gets the value of the declarationNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDeclarationNumber() {
        return declarationNumber;
    }

    /**
     * Sets the value of the declarationNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDeclarationNumber(String value) {
        this.declarationNumber = value;
    }

}
