package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the per-item diff, this type requires Total; TotalWithVatExcluded and Vat may be omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceTotalsDiff")
public class InvoiceTotalsDiff {

    @XmlAttribute(name = "TotalWithVatExcluded")
    protected BigDecimal totalWithVatExcluded;
    @XmlAttribute(name = "Vat")
    protected BigDecimal vat;
    /**
     * A null total still marshals, just without the attribute; schema validation is what rejects
     * it.
     */
    @XmlAttribute(name = "Total", required = true)
    protected BigDecimal total;

    /**
     * Gets the value of the totalWithVatExcluded property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getTotalWithVatExcluded() {
        return totalWithVatExcluded;
    }

    /**
     * Sets the value of the totalWithVatExcluded property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setTotalWithVatExcluded(BigDecimal value) {
        this.totalWithVatExcluded = value;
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
     * Gets the value of the total property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Sets the value of the total property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setTotal(BigDecimal value) {
        this.total = value;
    }

}
