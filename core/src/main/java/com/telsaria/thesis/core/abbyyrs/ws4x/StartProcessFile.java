/*
 * Request wrapper for startProcessFile: JAXB writes location, workflowName and file under a
 * StartProcessFile element, in that order.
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
    "file"
})
@XmlRootElement(name = "StartProcessFile")
public class StartProcessFile {

    // Without @XmlElement the element names default to the field names, which match the @WebParam
    // names of startProcessFile; renaming a field changes the XML.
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
