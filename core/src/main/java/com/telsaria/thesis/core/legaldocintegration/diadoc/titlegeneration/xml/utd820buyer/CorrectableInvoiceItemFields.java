package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CorrectableInvoiceItemFields complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFields")
public class CorrectableInvoiceItemFields
        extends CorrectableInvoiceItemFieldsWithoutTaxRate {

    /**
     * TaxRate is a required attribute added on top of the inherited fields. It is a string, so
     * rate values are not checked here.
     */
    @XmlAttribute(name = "TaxRate", required = true)
    protected String taxRate;

    /**
     * Gets the value of the taxRate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTaxRate() {
        return taxRate;
    }

    /**
     * Sets the value of the taxRate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTaxRate(String value) {
        this.taxRate = value;
    }

}
