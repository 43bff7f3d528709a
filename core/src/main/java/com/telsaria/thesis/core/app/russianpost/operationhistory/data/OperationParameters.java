/*
 * JAXB maps the operation block of a history record: type and attribute as code-and-name reference
 * values, then the date.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The operation: its type, attribute and date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationParameters", propOrder = {"operType", "operAttr", "operDate"})
public class OperationParameters {

    @XmlElement(name = "OperType")
    protected Rtm02Parameter operType;

    @XmlElement(name = "OperAttr")
    protected Rtm02Parameter operAttr;

    // The dateTime schema type keeps the date, the time and any time zone offset from the XML.
    // toGregorianCalendar turns it into a Java calendar, and a missing element leaves the field
    // null.
    @XmlElement(name = "OperDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar operDate;

    public Rtm02Parameter getOperType() {
        return operType;
    }

    public void setOperType(Rtm02Parameter value) {
        this.operType = value;
    }

    public Rtm02Parameter getOperAttr() {
        return operAttr;
    }

    public void setOperAttr(Rtm02Parameter value) {
        this.operAttr = value;
    }

    public XMLGregorianCalendar getOperDate() {
        return operDate;
    }

    public void setOperDate(XMLGregorianCalendar value) {
        this.operDate = value;
    }

}
