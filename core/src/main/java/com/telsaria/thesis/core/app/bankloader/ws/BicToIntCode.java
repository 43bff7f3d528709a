package com.telsaria.thesis.core.app.bankloader.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BicCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "bicCode"
})
@XmlRootElement(name = "BicToIntCode")
public class BicToIntCode {

    // Request wrapper for the BicToIntCode operation; the BIC is optional in the schema, so it may
    // be null.
    @XmlElement(name = "BicCode")
    protected String bicCode;

    /**
     * Gets the value of the bicCode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBicCode() {
        return bicCode;
    }

    /**
     * Sets the value of the bicCode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBicCode(String value) {
        this.bicCode = value;
    }

}
