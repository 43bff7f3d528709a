/*
 * Carries a person from another organisation as JAXB attributes: the person's name parts and
 * position, descriptive and basis strings for the employee, and the organisation's name and basis.
 * Because access is by field, the field annotations alone decide the XML. Each setter stores its
 * value unchecked, so the object holds exactly what callers put in.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A person of another organization who accepted the goods for the buyer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherIssuer")
public class OtherIssuer {

    /**
     * The name parts are independent attributes. A null part is omitted when marshalled rather
     * than written as an empty attribute.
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
     * The employee pair here and the organisation pair below are separate attributes with no link
     * kept between them. Setting one never fills or clears the other.
     */
    @XmlAttribute(name = "EmployeeInfo")
    protected String employeeInfo;

    @XmlAttribute(name = "EmployeeBase")
    protected String employeeBase;

    @XmlAttribute(name = "OrganizationName")
    protected String organizationName;

    @XmlAttribute(name = "OrganizationBase")
    protected String organizationBase;

    /**
     * Plain field accessors with no defaults, so an attribute absent from unmarshalled XML reads
     * back as null.
     */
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

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String value) {
        this.organizationName = value;
    }

    public String getOrganizationBase() {
        return organizationBase;
    }

    public void setOrganizationBase(String value) {
        this.organizationBase = value;
    }
}
