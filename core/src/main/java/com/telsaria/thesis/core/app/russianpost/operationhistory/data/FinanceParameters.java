/*
 * JAXB maps the finance block of a history record, Payment before Value; both are BigInteger, so
 * any schema integer fits without overflow, and either is null when the record omits it.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Cash on delivery and declared value of the item, in kopecks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FinanceParameters", propOrder = {"payment", "value"})
public class FinanceParameters {

    @XmlElement(name = "Payment")
    protected BigInteger payment;

    @XmlElement(name = "Value")
    protected BigInteger value;

    public BigInteger getPayment() {
        return payment;
    }

    public void setPayment(BigInteger value) {
        this.payment = value;
    }

    public BigInteger getValue() {
        return value;
    }

    // The parameter shares the field's name, so this.value is needed to reach the field.
    public void setValue(BigInteger value) {
        this.value = value;
    }

}
