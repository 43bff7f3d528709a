/*
 * Response wrapper for processFile: a root ProcessFileResponse element whose single
 * ProcessFileResult child JAXB unmarshals into an XmlResult. RSSoapServiceSoap.processFile
 * declares the same element name as its result.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"processFileResult"})
@XmlRootElement(name = "ProcessFileResponse")
public class ProcessFileResponse {

	@XmlElement(name = "ProcessFileResult")
	protected XmlResult processFileResult;

	public XmlResult getProcessFileResult() {
		return processFileResult;
	}

	public void setProcessFileResult(XmlResult value) {
		this.processFileResult = value;
	}

}
