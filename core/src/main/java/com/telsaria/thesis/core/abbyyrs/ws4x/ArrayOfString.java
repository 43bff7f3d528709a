/*
 * Same list binding as in the ws package, for the 4.x schema: each item becomes one "string"
 * element, and a null item is written as a nil element.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of strings of the recognition server schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfString", propOrder = {"string"})
public class ArrayOfString {

    @XmlElement(name = "string", nillable = true)
    protected List<String> string;

    public List<String> getString() {
        // Created lazily, so the getter never returns null and the returned list is the live one
        // JAXB reads when marshalling.
        if (string == null) {
            string = new ArrayList<>();
        }
        return string;
    }
}
