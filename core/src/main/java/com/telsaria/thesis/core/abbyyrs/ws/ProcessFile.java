/*
 * Request wrapper for the processFile call. JAXB writes it as a root ProcessFile element holding
 * the location, workflow name and file, in the order propOrder fixes. That order matches the
 * parameter order of RSSoapServiceSoap.processFile.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"location", "workflowName", "file"})
@XmlRootElement(name = "ProcessFile")
public class ProcessFile {

	// These fields have no @XmlElement, so each element takes its field's name.
	protected String location;
	protected String workflowName;
	protected FileContainer file;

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

	public FileContainer getFile() {
		return file;
	}

	public void setFile(FileContainer value) {
		this.file = value;
	}

}
