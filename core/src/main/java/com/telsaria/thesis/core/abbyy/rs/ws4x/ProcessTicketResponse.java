/*
 * Root ProcessTicketResponse element wrapping one XmlResult under ProcessTicketResult, the same
 * shape ProcessFileResponse uses. The result stays null when that element is absent.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "processTicketResult"
})
@XmlRootElement(name = "ProcessTicketResponse")
public class ProcessTicketResponse {

    @XmlElement(name = "ProcessTicketResult")
    protected XmlResult processTicketResult;

    public XmlResult getProcessTicketResult() {
        return processTicketResult;
    }

    public void setProcessTicketResult(XmlResult value) {
        this.processTicketResult = value;
    }
}
