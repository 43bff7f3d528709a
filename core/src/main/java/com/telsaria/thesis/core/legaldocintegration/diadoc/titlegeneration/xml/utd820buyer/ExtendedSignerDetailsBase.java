/*
 * Holds a signer's name, position, tax-number, certificate, type, organisation and powers data as
 * plain strings that JAXB maps one-to-one onto XML attributes of the same names. Because access is
 * by field, the field annotations alone drive marshalling, and the getters and setters serve Java
 * callers only. The @XmlSeeAlso list makes a JAXB context built from this type also know its two
 * listed subclasses, so either can be bound wherever this type is expected. No value is checked or
 * converted here, so whatever a caller sets is what the XML carries.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The details of the signer of a title: name, position, tax number and powers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetailsBase")
@XmlSeeAlso({ExtendedSignerDetails.class, ExtendedSignerDetailsBuyerTitle820.class})
public class ExtendedSignerDetailsBase {

    // Each field becomes one attribute of the element. A field left null is left out of the
    // marshalled XML, and an attribute missing from the input unmarshals to null.
    @XmlAttribute(name = "LastName")
    protected String lastName;

    @XmlAttribute(name = "FirstName")
    protected String firstName;

    @XmlAttribute(name = "MiddleName")
    protected String middleName;

    @XmlAttribute(name = "Position")
    protected String position;

    @XmlAttribute(name = "Inn")
    protected String inn;

    @XmlAttribute(name = "RegistrationCertificate")
    protected String registrationCertificate;

    @XmlAttribute(name = "SignerType")
    protected String signerType;

    @XmlAttribute(name = "SignerOrganizationName")
    protected String signerOrganizationName;

    @XmlAttribute(name = "SignerInfo")
    protected String signerInfo;

    // The two powers-basis strings are separate attributes, and nothing here keeps one consistent
    // with the other.
    @XmlAttribute(name = "SignerPowersBase")
    protected String signerPowersBase;

    @XmlAttribute(name = "SignerOrgPowersBase")
    protected String signerOrgPowersBase;

    // Accessors read and write the fields directly with no validation. Any string, including an
    // empty one, is written as given, while null leaves the attribute out.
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

    public String getInn() {
        return inn;
    }

    public void setInn(String value) {
        this.inn = value;
    }

    public String getRegistrationCertificate() {
        return registrationCertificate;
    }

    public void setRegistrationCertificate(String value) {
        this.registrationCertificate = value;
    }

    public String getSignerType() {
        return signerType;
    }

    public void setSignerType(String value) {
        this.signerType = value;
    }

    public String getSignerOrganizationName() {
        return signerOrganizationName;
    }

    public void setSignerOrganizationName(String value) {
        this.signerOrganizationName = value;
    }

    public String getSignerInfo() {
        return signerInfo;
    }

    public void setSignerInfo(String value) {
        this.signerInfo = value;
    }

    public String getSignerPowersBase() {
        return signerPowersBase;
    }

    public void setSignerPowersBase(String value) {
        this.signerPowersBase = value;
    }

    public String getSignerOrgPowersBase() {
        return signerOrgPowersBase;
    }

    public void setSignerOrgPowersBase(String value) {
        this.signerOrgPowersBase = value;
    }
}
