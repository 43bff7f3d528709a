/*
 * JAXB binding for ArrayOfDocumentInfoItem, a repeated DocumentInfoItem element. Because it is
 * nillable, a nil entry in the XML appears as a null list item.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDocumentInfoItem", propOrder = {
    "documentInfoItem"
})
public class ArrayOfDocumentInfoItem {

    @XmlElement(name = "DocumentInfoItem", nillable = true)
    protected List<DocumentInfoItem> documentInfoItem;

    
    // Lazily creates the list, so the result is never null. An empty wrapper therefore reads as an
    // empty list, and additions go straight into this object.
    public List<DocumentInfoItem> getDocumentInfoItem() {
        if (documentInfoItem == null) {
            documentInfoItem = new ArrayList<DocumentInfoItem>();
        }
        return this.documentInfoItem;
    }

}
