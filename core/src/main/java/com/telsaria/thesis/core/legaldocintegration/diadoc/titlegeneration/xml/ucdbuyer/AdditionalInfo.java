/*
 * An Id/Value pair that JAXB marshals as two attributes of one element, read and written through
 * plain accessors.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalInfo")
public class AdditionalInfo {

    /**
     * Both attributes are marked required for the schema, but nothing here rejects null, so
     * callers should fill both before marshalling.
     */
    @XmlAttribute(name = "Id", required = true)
    protected String id;
    @XmlAttribute(name = "Value", required = true)
    protected String value;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
