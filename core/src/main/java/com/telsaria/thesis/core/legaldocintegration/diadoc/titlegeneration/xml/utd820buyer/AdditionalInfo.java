/*
 * JAXB binding for one Id/Value pair, written as two attributes of an AdditionalInfo element. Both
 * are marked required, but nothing here rejects null.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdditionalInfo complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalInfo")
public class AdditionalInfo {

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

    /**
     * The parameter has the same name as the field, so this.value is needed for the assignment to
     * reach the field.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
