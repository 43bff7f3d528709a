/*
 * Extends TransferBase with one optional BaseDocumentId attribute, bound through the field. A null
 * value leaves the attribute out of the XML.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransferBase820 complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferBase820")
public class TransferBase820
        extends TransferBase {

    /**
     * The identifier is kept as free text, and no format is checked.
     */
    @XmlAttribute(name = "BaseDocumentId")
    protected String baseDocumentId;

    public String getBaseDocumentId() {
        return baseDocumentId;
    }

    public void setBaseDocumentId(String value) {
        this.baseDocumentId = value;
    }
}
