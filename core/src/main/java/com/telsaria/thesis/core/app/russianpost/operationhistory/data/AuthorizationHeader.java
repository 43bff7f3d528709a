/*
 * JAXB writes this root element as the credentials header of a SOAP request: login, then password,
 * both marked required in the schema, plus an optional mustUnderstand attribute in the SOAP 1.1
 * envelope namespace.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The SOAP header with the service account's login and password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthorizationHeader", propOrder = {"login", "password"})
@XmlRootElement(name = "AuthorizationHeader")
public class AuthorizationHeader {

    @XmlElement(required = true)
    protected String login;

    @XmlElement(required = true)
    protected String password;

    // A null value leaves the attribute out; the value "1" asks the receiver to raise a fault if
    // it cannot process the header.
    @XmlAttribute(name = "mustUnderstand", namespace = "http://schemas.xmlsoap.org/soap/envelope/")
    protected String mustUnderstand;

    public String getLogin() {
        return login;
    }

    public void setLogin(String value) {
        this.login = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getMustUnderstand() {
        return mustUnderstand;
    }

    public void setMustUnderstand(String value) {
        this.mustUnderstand = value;
    }
}
