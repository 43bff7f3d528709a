/*
 * Binds an output document to the Files element holding its file containers.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A document exported in one format: its files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutputDocument", propOrder = {"files"})
public class OutputDocument {

    @XmlElement(name = "Files")
    protected ArrayOfFileContainer files;

    // Returns null until a Files value is set or unmarshalled; nothing is created on demand.
    public ArrayOfFileContainer getFiles() {
        return files;
    }

    public void setFiles(ArrayOfFileContainer value) {
        this.files = value;
    }
}
