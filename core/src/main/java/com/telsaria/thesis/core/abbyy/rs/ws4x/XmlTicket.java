/*
 * Binds a ticket to two elements, export parameters and input files, written in that order.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A processing ticket: the files to process and how to export the result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlTicket", propOrder = {"exportParams", "inputFiles"})
public class XmlTicket {

    // propOrder puts ExportParams before InputFiles in the XML, whatever order the setters run in.
    @XmlElement(name = "ExportParams")
    protected XmlExportParams exportParams;
    @XmlElement(name = "InputFiles")
    protected ArrayOfInputFile inputFiles;

    // Returns null when the ticket has no ExportParams, so setting fields on it would then throw.
    public XmlExportParams getExportParams() {
        return exportParams;
    }

    public void setExportParams(XmlExportParams value) {
        this.exportParams = value;
    }

    public ArrayOfInputFile getInputFiles() {
        return inputFiles;
    }

    public void setInputFiles(ArrayOfInputFile value) {
        this.inputFiles = value;
    }
}
