/*
 * JAXB maps this code-and-name pair, Id before Name, and several blocks of a record reuse it for
 * their reference values. The code is a BigInteger, so compare codes with equals, not ==.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference-book value of the service: its code and name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Rtm02Parameter", propOrder = {"id", "name"})
public class Rtm02Parameter {

    @XmlElement(name = "Id")
    protected BigInteger id;

    @XmlElement(name = "Name")
    protected String name;

    public BigInteger getId() {
        return id;
    }

    public void setId(BigInteger value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
