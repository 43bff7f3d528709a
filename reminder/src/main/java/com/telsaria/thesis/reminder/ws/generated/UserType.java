/*
 * Binds the user element for JAXB: login and name are required child elements written in that
 * order, and id is carried as an attribute.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The user a notification is for: id attribute, login and name elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userType", propOrder = {
    "login",
    "name"
})
public class UserType {

    // Both elements are marked required in the schema, but the setters still accept null.
    @XmlElement(required = true)
    protected String login;
    @XmlElement(required = true)
    protected String name;
    // Being an attribute, id is not in propOrder, and it reads as null when the attribute is
    // absent.
    @XmlAttribute(name = "id")
    protected String id;

    public String getLogin() {
        return login;
    }

    public void setLogin(String value) {
        this.login = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
