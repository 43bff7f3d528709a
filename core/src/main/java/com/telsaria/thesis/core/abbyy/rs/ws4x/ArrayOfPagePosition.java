/*
 * JAXB binding for ArrayOfPagePosition, a sequence of PagePosition elements that may be nil.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPagePosition", propOrder = {
    "pagePosition"
})
public class ArrayOfPagePosition {

    @XmlElement(name = "PagePosition", nillable = true)
    protected List<PagePosition> pagePosition;

    
    // Never null: the list is created on first access, and the same instance is returned
    // afterwards for callers to fill.
    public List<PagePosition> getPagePosition() {
        if (pagePosition == null) {
            pagePosition = new ArrayList<PagePosition>();
        }
        return this.pagePosition;
    }

}
