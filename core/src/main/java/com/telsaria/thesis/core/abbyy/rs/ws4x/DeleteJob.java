/*
 * Request wrapper for the DeleteJob operation, carrying location and jobId as string elements in
 * that order. Both are null until set.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location",
    "jobId"
})
@XmlRootElement(name = "DeleteJob")
public class DeleteJob {

    // Unannotated, but FIELD access binds both fields as elements named after them.
    protected String location;
    protected String jobId;

    
    public String getLocation() {
        return location;
    }

    
    public void setLocation(String value) {
        this.location = value;
    }

    
    public String getJobId() {
        return jobId;
    }

    
    public void setJobId(String value) {
        this.jobId = value;
    }

}
