/*
 * Request wrapper for the CreateTicket operation, holding the location and workflowName strings.
 * propOrder fixes that element order in the XML, and each field stays null until set.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location",
    "workflowName"
})
@XmlRootElement(name = "CreateTicket")
public class CreateTicket {

    // These fields carry no annotations, yet under FIELD access they still bind as elements named
    // location and workflowName.
    protected String location;
    protected String workflowName;

    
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

}
