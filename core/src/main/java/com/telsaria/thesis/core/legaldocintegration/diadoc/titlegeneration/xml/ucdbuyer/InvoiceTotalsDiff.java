/*
 * Invoice-level total differences: optional TotalWithVatExcluded and Vat plus a required Total,
 * all as BigDecimal attributes.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceTotalsDiff")
public class InvoiceTotalsDiff {

    /**
     * Amounts are written with the scale they carry, so 100.00 stays 100.00, and a null optional
     * amount is omitted.
     */
    @XmlAttribute(name = "TotalWithVatExcluded")
    protected BigDecimal totalWithVatExcluded;
    @XmlAttribute(name = "Vat")
    protected BigDecimal vat;
    /**
     * The only attribute marked required. Nothing here checks it, so a null Total is left out of
     * the output rather than rejected.
     */
    @XmlAttribute(name = "Total", required = true)
    protected BigDecimal total;

    public BigDecimal getTotalWithVatExcluded() {
        return totalWithVatExcluded;
    }

    public void setTotalWithVatExcluded(BigDecimal value) {
        this.totalWithVatExcluded = value;
    }

    public BigDecimal getVat() {
        return vat;
    }

    public void setVat(BigDecimal value) {
        this.vat = value;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal value) {
        this.total = value;
    }

}
