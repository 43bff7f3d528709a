/*
 * JAXB binding for ArrayOfJobDocument, a repeated JobDocument element. A nil element becomes a
 * null entry in the list.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfJobDocument", propOrder = {
    "jobDocument"
})
public class ArrayOfJobDocument {

    @XmlElement(name = "JobDocument", nillable = true)
    protected List<JobDocument> jobDocument;

    
    // Creates the list if absent and hands back the live instance. Callers change the contents
    // through it, since there is no setter.
    public List<JobDocument> getJobDocument() {
        if (jobDocument == null) {
            jobDocument = new ArrayList<JobDocument>();
        }
        return this.jobDocument;
    }

}
