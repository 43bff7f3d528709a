/*
 * Root element of the CreateTicketResponse reply, holding the XmlTicket from a CreateTicketResult
 * child element. It is reached by field access, with a plain getter and setter.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createTicketResult"
})
@XmlRootElement(name = "CreateTicketResponse")
public class CreateTicketResponse {

    // The explicit name maps the capitalised CreateTicketResult element onto this field. It is
    // null if the element is absent.
    @XmlElement(name = "CreateTicketResult")
    protected XmlTicket createTicketResult;

    
    public XmlTicket getCreateTicketResult() {
        return createTicketResult;
    }

    
    public void setCreateTicketResult(XmlTicket value) {
        this.createTicketResult = value;
    }

}
