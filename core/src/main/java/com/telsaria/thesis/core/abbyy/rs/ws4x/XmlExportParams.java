package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How the result of a ticket is exported: how the pages are split into documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlExportParams", propOrder = {"separationMethod"})
public class XmlExportParams {

    @XmlElement(name = "DocumentSeparationMethod")
    protected DocumentSeparationMethodEnum separationMethod;

    public DocumentSeparationMethodEnum getSeparationMethod() {
        return separationMethod;
    }

    public void setSeparationMethod(DocumentSeparationMethodEnum value) {
        this.separationMethod = value;
    }
}
