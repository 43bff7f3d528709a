/*
 * JAXB maps the item block of a history record in the order barcode, item name, mail rank, post
 * mark, mass. Mail rank and post mark are reference values that pair a numeric code with a name,
 * so callers read getId or getName of the nested Rtm02Parameter. Any element may be absent, and
 * its getter then returns null.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data of the item: barcode, name of the item kind, category, marks and mass in grams.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemParameters", propOrder = {"barcode", "complexItemName", "mailRank", "postMark", "mass"})
public class ItemParameters {

    @XmlElement(name = "Barcode")
    protected String barcode;

    @XmlElement(name = "ComplexItemName")
    protected String complexItemName;

    @XmlElement(name = "MailRank")
    protected Rtm02Parameter mailRank;

    @XmlElement(name = "PostMark")
    protected Rtm02Parameter postMark;

    // BigInteger, so a large schema integer is kept without overflow; null when the record gives
    // no mass.
    @XmlElement(name = "Mass")
    protected BigInteger mass;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String value) {
        this.barcode = value;
    }

    public String getComplexItemName() {
        return complexItemName;
    }

    public void setComplexItemName(String value) {
        this.complexItemName = value;
    }

    public Rtm02Parameter getMailRank() {
        return mailRank;
    }

    public void setMailRank(Rtm02Parameter value) {
        this.mailRank = value;
    }

    public Rtm02Parameter getPostMark() {
        return postMark;
    }

    public void setPostMark(Rtm02Parameter value) {
        this.postMark = value;
    }

    public BigInteger getMass() {
        return mass;
    }

    public void setMass(BigInteger value) {
        this.mass = value;
    }

}
