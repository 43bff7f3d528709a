/*
 * Request wrapper for processTicket, written as a root ProcessTicket element with the location,
 * workflow name and ticket in propOrder order. That order matches the parameters of
 * RSSoapServiceSoap.processTicket, and the ticket is the XmlTicket type that createTicket returns.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"location", "workflowName", "ticket"})
@XmlRootElement(name = "ProcessTicket")
public class ProcessTicket {

	// These fields have no @XmlElement, so each element name defaults to its field name.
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
