/*
 * Response wrapper for processTicket: a root ProcessTicketResponse element whose one
 * ProcessTicketResult child becomes an XmlResult. RSSoapServiceSoap.processTicket declares the
 * same element name as its WebResult.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"processTicketResult"})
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
