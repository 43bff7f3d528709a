/*
 * Same fields as the other TaxRate variants: the inherited item fields plus a required TaxRate. It
 * is bound under the XML type name CorrectableInvoiceItemFields_WithTwentyPercent.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFields_WithTwentyPercent")
public class CorrectableInvoiceItemFieldsWithTwentyPercent
    extends CorrectableInvoiceItemFieldsWithoutTaxRate
{

    /**
     * The rate is held as text, so the value given to the setter appears in the attribute exactly
     * as written.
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
