/*
 * Adds a required TaxRate attribute to CorrectableInvoiceItemFieldsWithoutTaxRate, like the other
 * TaxRate variants. Only its XML type name, CorrectableInvoiceItemFields_WithTaxedByAgent, sets it
 * apart.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFields_WithTaxedByAgent")
public class CorrectableInvoiceItemFieldsWithTaxedByAgent
    extends CorrectableInvoiceItemFieldsWithoutTaxRate
{

    /**
     * Because the field is a String, whatever text is set is emitted unchanged and nothing checks
     * it.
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
