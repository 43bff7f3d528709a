/*
 * JAXB-bound root element StartProcessTicketResponse holding one string child,
 * StartProcessTicketResult. With field access, the element maps straight onto the field, so the
 * getter and setter are plain accessors.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "startProcessTicketResult"
})
@XmlRootElement(name = "StartProcessTicketResponse")
public class StartProcessTicketResponse {

    // Stays null when the element is absent from the unmarshalled XML.
    @XmlElement(name = "StartProcessTicketResult")
    protected String startProcessTicketResult;

    public String getStartProcessTicketResult() {
        return startProcessTicketResult;
    }

    public void setStartProcessTicketResult(String value) {
        this.startProcessTicketResult = value;
    }

}
