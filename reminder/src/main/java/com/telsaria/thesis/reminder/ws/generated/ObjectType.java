/*
 * Carries a named, typed value for JAXB: the element's text becomes value, while name and type are
 * read from and written as attributes, so the element has no child elements.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A named, typed value: the text of a "value" element with name and type attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectType", propOrder = {
    "value"
})
public class ObjectType {

    // @XmlValue binds the element's text content, so the class may have no other element-mapped
    // fields, which is why propOrder lists only value.
    @XmlValue
    protected String value;
    // Attributes stay out of propOrder; when the attribute is absent, the field stays null.
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "type")
    protected String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
