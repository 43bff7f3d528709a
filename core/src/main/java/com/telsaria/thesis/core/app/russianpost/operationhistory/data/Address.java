/*
 * JAXB binds this bean field by field, not through the getters, to an Address element, writing
 * Index before Description as propOrder sets. Both are optional strings and stay null when their
 * element is absent.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A post office address: postal code and description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Address", propOrder = {"index", "description"})
public class Address {

    @XmlElement(name = "Index")
    protected String index;

    @XmlElement(name = "Description")
    protected String description;

    public String getIndex() {
        return index;
    }

    public void setIndex(String value) {
        this.index = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
