/*
 * Reference to a basis document, marshalled as attributes: a required Name plus optional Number,
 * Date and Info.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroundInfo")
public class GroundInfo {

    /**
     * Marked required in the binding, but no code here rejects null, so callers must set it.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "Number")
    protected String number;
    /**
     * Kept as a String, so the date is written exactly as given, with no parsing or format check.
     */
    @XmlAttribute(name = "Date")
    protected String date;
    @XmlAttribute(name = "Info")
    protected String info;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getNumber() {
        return number;
    }
    public void setNumber(String value) {
        this.number = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String value) {
        this.info = value;
    }

}
