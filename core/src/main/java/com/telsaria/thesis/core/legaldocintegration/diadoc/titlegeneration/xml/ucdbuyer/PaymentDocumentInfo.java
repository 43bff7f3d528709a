/*
 * JAXB binding for a payment document reference, written as attributes of one XML element: Date
 * and Number as text, plus an optional decimal Total. The fields are bound directly, so the
 * accessors serve only application code and do no checking or formatting.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PaymentDocumentInfo complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentDocumentInfo")
public class PaymentDocumentInfo {

    /**
     * Date is a plain String, so whatever text is set is written unchanged, and a null value
     * leaves the attribute out of the output.
     */
    @XmlAttribute(name = "Date", required = true)
    protected String date;
    @XmlAttribute(name = "Number", required = true)
    protected String number;
    /**
     * Optional. BigDecimal keeps the amount exact instead of holding it as a binary floating
     * value.
     */
    @XmlAttribute(name = "Total")
    protected BigDecimal total;

    public String getDate() {
        return date;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal value) {
        this.total = value;
    }
}
