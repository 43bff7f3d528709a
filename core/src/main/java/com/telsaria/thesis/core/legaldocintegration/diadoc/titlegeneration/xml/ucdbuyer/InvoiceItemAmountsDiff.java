/*
 * Per-item amount differences for a correction, held as four optional BigDecimal attributes:
 * Excise, SubtotalWithVatExcluded, Vat and Subtotal.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * BigDecimal keeps the scale it was built with, so new BigDecimal("12.50") is written as 12.50 and
 * 12.5 as 12.5. Round amounts before setting them if fixed decimals are needed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceItemAmountsDiff")
public class InvoiceItemAmountsDiff {

    /**
     * Every attribute here is optional, and a field left null is omitted from the element rather
     * than written as zero.
     */
    @XmlAttribute(name = "Excise")
    protected BigDecimal excise;
    @XmlAttribute(name = "SubtotalWithVatExcluded")
    protected BigDecimal subtotalWithVatExcluded;
    @XmlAttribute(name = "Vat")
    protected BigDecimal vat;
    @XmlAttribute(name = "Subtotal")
    protected BigDecimal subtotal;

    public BigDecimal getExcise() {
        return excise;
    }

    public void setExcise(BigDecimal value) {
        this.excise = value;
    }

    public BigDecimal getSubtotalWithVatExcluded() {
        return subtotalWithVatExcluded;
    }

    public void setSubtotalWithVatExcluded(BigDecimal value) {
        this.subtotalWithVatExcluded = value;
    }

    public BigDecimal getVat() {
        return vat;
    }

    public void setVat(BigDecimal value) {
        this.vat = value;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal value) {
        this.subtotal = value;
    }

}
