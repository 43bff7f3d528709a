package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Each amount is an optional attribute; a null field is left out of the XML entirely rather than
 * written as zero.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceItemAmountsDiff")
public class InvoiceItemAmountsDiff {

    /**
     * BigDecimal is marshalled through its plain decimal form, so scale is kept as given; for
     * example 10.50 stays "10.50" and is not rounded to two places.
     */
    @XmlAttribute(name = "Excise")
    protected BigDecimal excise;
    @XmlAttribute(name = "SubtotalWithVatExcluded")
    protected BigDecimal subtotalWithVatExcluded;
    @XmlAttribute(name = "Vat")
    protected BigDecimal vat;
    /**
     * Subtotal and SubtotalWithVatExcluded are independent attributes; nothing here keeps them
     * consistent with Vat or Excise, so the caller must compute them together.
     */
    @XmlAttribute(name = "Subtotal")
    protected BigDecimal subtotal;

    /**
     * Gets the value of the excise property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getExcise() {
        return excise;
    }

    /**
     * Sets the value of the excise property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setExcise(BigDecimal value) {
        this.excise = value;
    }

    /**
     * Gets the value of the subtotalWithVatExcluded property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getSubtotalWithVatExcluded() {
        return subtotalWithVatExcluded;
    }

    /**
     * Sets the value of the subtotalWithVatExcluded property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setSubtotalWithVatExcluded(BigDecimal value) {
        this.subtotalWithVatExcluded = value;
    }

    /**
     * Gets the value of the vat property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getVat() {
        return vat;
    }

    /**
     * Sets the value of the vat property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setVat(BigDecimal value) {
        this.vat = value;
    }

    /**
     * Gets the value of the subtotal property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getSubtotal() {
        return subtotal;
    }

    /**
     * Sets the value of the subtotal property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setSubtotal(BigDecimal value) {
        this.subtotal = value;
    }

}
