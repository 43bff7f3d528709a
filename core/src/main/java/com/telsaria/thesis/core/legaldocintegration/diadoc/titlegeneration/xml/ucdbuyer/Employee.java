/*
 * Holds a person's last, first and middle name, position and two free-text details as six XML
 * attributes. Because of FIELD access, JAXB binds each attribute straight to its field. The
 * getters and setters only read and write those fields, with no checks or conversion, so
 * marshalling writes whatever was last set.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An employee of the buyer who accepted the goods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Employee")
public class Employee {

    /**
     * Each quoted name is the XML attribute name and is case-sensitive. Renaming the Java field
     * leaves the XML unchanged, but editing the quoted string changes the attribute JAXB reads and
     * writes.
     */
    @XmlAttribute(name = "LastName")
    protected String lastName;

    @XmlAttribute(name = "FirstName")
    protected String firstName;

    @XmlAttribute(name = "MiddleName")
    protected String middleName;

    @XmlAttribute(name = "Position")
    protected String position;

    /**
     * When a field is left null, JAXB omits its attribute from the marshalled element rather than
     * writing an empty one.
     */
    @XmlAttribute(name = "EmployeeInfo")
    protected String employeeInfo;

    @XmlAttribute(name = "EmployeeBase")
    protected String employeeBase;

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        this.lastName = value;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String value) {
        this.middleName = value;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String value) {
        this.position = value;
    }

    public String getEmployeeInfo() {
        return employeeInfo;
    }

    public void setEmployeeInfo(String value) {
        this.employeeInfo = value;
    }

    public String getEmployeeBase() {
        return employeeBase;
    }

    public void setEmployeeBase(String value) {
        this.employeeBase = value;
    }
}
