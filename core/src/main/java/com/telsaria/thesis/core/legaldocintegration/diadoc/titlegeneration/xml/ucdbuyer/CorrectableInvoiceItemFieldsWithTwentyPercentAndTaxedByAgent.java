/*
 * Another TaxRate variant with identical fields. Only its XML type name,
 * CorrectableInvoiceItemFields_WithTwentyPercentAndTaxedByAgent, distinguishes it from the others.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFields_WithTwentyPercentAndTaxedByAgent")
public class CorrectableInvoiceItemFieldsWithTwentyPercentAndTaxedByAgent
    extends CorrectableInvoiceItemFieldsWithoutTaxRate
{

    /**
     * The rate is stored as a String with no parsing, so the attribute carries the set text
     * unchanged.
     */
    @XmlAttribute(name = "TaxRate", required = true)
    protected String taxRate;

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String value) {
        this.taxRate = value;
    }

}
