package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A field given by its name only, as in the list of fields a load request asks for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "simpleFieldType", propOrder = {
    "name"
})
public class SimpleFieldType {

    @XmlElement(required = true)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
