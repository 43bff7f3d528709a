/*
 * JAXB maps two optional string elements, Sndr before Rcpn, as plain fields with a getter and
 * setter each; either one is null when the record leaves it out.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Sender and recipient of the item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserParameters", propOrder = {"sndr", "rcpn"})
public class UserParameters {

    @XmlElement(name = "Sndr")
    protected String sndr;

    @XmlElement(name = "Rcpn")
    protected String rcpn;

    public String getSndr() {
        return sndr;
    }

    public void setSndr(String value) {
        this.sndr = value;
    }

    public String getRcpn() {
        return rcpn;
    }

    public void setRcpn(String value) {
        this.rcpn = value;
    }

}
