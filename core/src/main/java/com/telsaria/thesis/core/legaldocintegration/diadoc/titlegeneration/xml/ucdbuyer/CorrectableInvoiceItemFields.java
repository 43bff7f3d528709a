/*
 * Invoice-item correction fields that add a required TaxRate attribute to those of
 * CorrectableInvoiceItemFieldsWithoutTaxRate.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFields")
public class CorrectableInvoiceItemFields
    extends CorrectableInvoiceItemFieldsWithoutTaxRate
{

    /**
     * The rate is kept as a String and written verbatim, so no numeric check or formatting is
     * applied to it.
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
