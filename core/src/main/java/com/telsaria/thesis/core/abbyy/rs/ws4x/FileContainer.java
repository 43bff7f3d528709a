package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The contents of a file sent to or returned by the recognition server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileContainer", propOrder = {"fileContents"})
public class FileContainer {

    @XmlElement(name = "FileContents")
    protected byte[] fileContents;

    public byte[] getFileContents() {
        return fileContents;
    }

    public void setFileContents(byte[] value) {
        this.fileContents = value;
    }
}
