package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CorrectableInvoiceItemFields_WithTwentyPercentAndTaxedByAgent complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFields_WithTwentyPercentAndTaxedByAgent")
public class CorrectableInvoiceItemFieldsWithTwentyPercentAndTaxedByAgent
    extends CorrectableInvoiceItemFieldsWithoutTaxRate {

    /**
     * TaxRate is required and kept as a string. Allowed values come from the schema type named
     * above, and nothing here checks them.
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
