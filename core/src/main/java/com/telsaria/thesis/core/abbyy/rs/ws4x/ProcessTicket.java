/*
 * Request wrapper shaped like ProcessFile but carrying an XmlTicket instead of a file container.
 * Location, workflow name and ticket are marshalled in that order under a root ProcessTicket
 * element with an anonymous schema type.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location",
    "workflowName",
    "ticket"
})
@XmlRootElement(name = "ProcessTicket")
public class ProcessTicket {

    // Element names default to the field names, so the XML children are location, workflowName and
    // ticket.
    protected String location;
    protected String workflowName;
    protected XmlTicket ticket;

    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String value) {
        this.workflowName = value;
    }

    public XmlTicket getTicket() {
        return ticket;
    }

    public void setTicket(XmlTicket value) {
        this.ticket = value;
    }
}
