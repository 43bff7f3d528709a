/*
 * JAXB binding for ArrayOfPage, a repeated Page element in document order. Nil entries become
 * nulls.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPage", propOrder = {
    "page"
})
public class ArrayOfPage {

    @XmlElement(name = "Page", nillable = true)
    protected List<Page> page;

    
    // Returns the live list, creating it when null. Callers append Page items to it because there
    // is no setter.
    public List<Page> getPage() {
        if (page == null) {
            page = new ArrayList<Page>();
        }
        return this.page;
    }

}
