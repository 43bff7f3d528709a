/*
 * Request wrapper whose root ProcessFile element holds a location, a workflow name and a
 * FileContainer, marshalled in that order. Its schema type is anonymous, so it appears only as
 * this root element.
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
    "file"
})
@XmlRootElement(name = "ProcessFile")
public class ProcessFile {

    // With no @XmlElement, these map to elements named after the fields themselves, lower-case,
    // unlike the capitalised names in the response types.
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
