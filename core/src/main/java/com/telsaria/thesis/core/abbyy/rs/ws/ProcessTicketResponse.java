/*
 * JAXB root element for the ProcessTicketResponse reply. It holds one XmlResult in a
 * ProcessTicketResult child element. Because of FIELD access, JAXB reads and writes the field
 * directly, while callers use the plain getter and setter.
 */
package com.telsaria.thesis.core.abbyy.rs.ws;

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
