/*
 * Wraps one file container as the FileData element of an input file.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A file given to the recognition server for processing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputFile", propOrder = {"fileData"})
public class InputFile {

    @XmlElement(name = "FileData")
    protected FileContainer fileData;

    // Returns null when no FileData was set or read; unlike the string list, nothing is created
    // here.
    public FileContainer getFileData() {
        return fileData;
    }

    public void setFileData(FileContainer value) {
        this.fileData = value;
    }
}
