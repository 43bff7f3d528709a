package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds one attribute to the inherited transfer-base fields; marshalling writes the attributes of
 * both classes on the same element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferBase820")
public class TransferBase820
    extends TransferBase
{

    /**
     * Optional, with no format check; a null value simply leaves the attribute out.
     */
    @XmlAttribute(name = "BaseDocumentId")
    protected String baseDocumentId;

    /**
     * Gets the value of the baseDocumentId property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBaseDocumentId() {
        return baseDocumentId;
    }

    /**
     * Sets the value of the baseDocumentId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBaseDocumentId(String value) {
        this.baseDocumentId = value;
    }

}
