/*
 * JAXB binding for ArrayOfFileContainer, a repeated FileContainer element whose entries may be
 * nil.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFileContainer", propOrder = {
    "fileContainer"
})
public class ArrayOfFileContainer {

    @XmlElement(name = "FileContainer", nillable = true)
    protected List<FileContainer> fileContainer;

    
    // Returns the backing list itself, creating it on first use. Adding FileContainer items to it
    // is the only way to fill the object.
    public List<FileContainer> getFileContainer() {
        if (fileContainer == null) {
            fileContainer = new ArrayList<FileContainer>();
        }
        return this.fileContainer;
    }

}
