/*
 * JAXB value holder for one page, marshalled through its fields rather than its getters, as an Id
 * element followed by a Number element in that order.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Page", propOrder = {
    "id",
    "number"
})
public class Page {

    @XmlElement(name = "Id")
    protected String id;
    // Number is a primitive int, so an unset page reads as 0 and is always written out, while an
    // unset Id stays null and is left out.
    @XmlElement(name = "Number")
    protected int number;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int value) {
        this.number = value;
    }
}
