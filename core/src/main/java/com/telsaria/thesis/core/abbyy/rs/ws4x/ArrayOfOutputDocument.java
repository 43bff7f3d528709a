/*
 * JAXB binding for ArrayOfOutputDocument, holding each OutputDocument element in order. Nillable
 * entries may be null.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOutputDocument", propOrder = {
    "outputDocument"
})
public class ArrayOfOutputDocument {

    @XmlElement(name = "OutputDocument", nillable = true)
    protected List<OutputDocument> outputDocument;

    
    // Lazily initialised, so both an empty wrapper and an unset field read as an empty list. The
    // same mutable list is returned on every call.
    public List<OutputDocument> getOutputDocument() {
        if (outputDocument == null) {
            outputDocument = new ArrayList<OutputDocument>();
        }
        return this.outputDocument;
    }

}
