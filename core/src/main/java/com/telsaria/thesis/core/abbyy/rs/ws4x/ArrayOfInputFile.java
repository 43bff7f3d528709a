/*
 * JAXB binding for ArrayOfInputFile: a sequence of InputFile elements, where nil entries become
 * null items.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfInputFile", propOrder = {
    "inputFile"
})
public class ArrayOfInputFile {

    @XmlElement(name = "InputFile", nillable = true)
    protected List<InputFile> inputFile;

    
    // Never returns null. The list is made on first call, and later calls return the same instance
    // for callers to modify.
    public List<InputFile> getInputFile() {
        if (inputFile == null) {
            inputFile = new ArrayList<InputFile>();
        }
        return this.inputFile;
    }

}
