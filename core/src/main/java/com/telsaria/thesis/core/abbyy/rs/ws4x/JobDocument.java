/*
 * Binds a job document to its OutputDocuments element, which holds the documents produced from it.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A document of a processed job, with the documents it was exported to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JobDocument", propOrder = {"outputDocuments"})
public class JobDocument {

    @XmlElement(name = "OutputDocuments")
    protected ArrayOfOutputDocument outputDocuments;

    // May return null when the element is absent; the setter stores the given reference as is,
    // replacing any earlier one.
    public ArrayOfOutputDocument getOutputDocuments() {
        return outputDocuments;
    }

    public void setOutputDocuments(ArrayOfOutputDocument value) {
        this.outputDocuments = value;
    }
}
