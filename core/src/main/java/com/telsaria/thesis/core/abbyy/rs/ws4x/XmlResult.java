/*
 * Binds a ticket result to its JobDocuments element, the list of job documents the processing
 * produced.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of processing a ticket: the job documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlResult", propOrder = {"jobDocuments"})
public class XmlResult {

    @XmlElement(name = "JobDocuments")
    protected ArrayOfJobDocument jobDocuments;

    // Returns null if the result carried no JobDocuments element, so check before reading the
    // list.
    public ArrayOfJobDocument getJobDocuments() {
        return jobDocuments;
    }

    public void setJobDocuments(ArrayOfJobDocument value) {
        this.jobDocuments = value;
    }
}
