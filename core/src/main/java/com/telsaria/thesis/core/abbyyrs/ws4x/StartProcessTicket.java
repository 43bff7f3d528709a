/*
 * Request wrapper for startProcessTicket, carrying the location, workflow name and XmlTicket, in
 * that order, under a StartProcessTicket element.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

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
@XmlRootElement(name = "StartProcessTicket")
public class StartProcessTicket {

    // Element names come from these field names and match the @WebParam names on
    // startProcessTicket, so renaming a field would change what is sent.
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
