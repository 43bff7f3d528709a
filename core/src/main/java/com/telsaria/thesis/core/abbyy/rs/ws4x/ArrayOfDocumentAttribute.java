/*
 * JAXB binding for the ArrayOfDocumentAttribute schema type: a sequence of DocumentAttribute
 * elements, any of which may be nil.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDocumentAttribute", propOrder = {
    "documentAttribute"
})
public class ArrayOfDocumentAttribute {

    @XmlElement(name = "DocumentAttribute", nillable = true)
    protected List<DocumentAttribute> documentAttribute;

    
    // Creates the list lazily on first call and returns that live list rather than a copy. With no
    // setter, callers add items to it directly.
    public List<DocumentAttribute> getDocumentAttribute() {
        if (documentAttribute == null) {
            documentAttribute = new ArrayList<DocumentAttribute>();
        }
        return this.documentAttribute;
    }

}
