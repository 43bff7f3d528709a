package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExtendedSignerDetails complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails")
@XmlSeeAlso({
    // XmlSeeAlso registers these subclasses with the JAXB context. Without it, a subclass held in
    // a field typed as this class could not be marshalled or unmarshalled.
    ExtendedSignerDetailsCorrectionSellerTitle.class,
    ExtendedSignerDetailsBuyerTitle.class,
    ExtendedSignerDetailsCorrectionBuyerTitle.class,
    ExtendedSignerDetails551552 .class,
    ExtendedSignerDetailsSellerTitle.class
})
public class ExtendedSignerDetails
    extends ExtendedSignerDetailsBase
{

    // SignerStatus is required. BigInteger places no range on it, so any limits are left to schema
    // validation.
    @XmlAttribute(name = "SignerStatus", required = true)
    protected BigInteger signerStatus;

    /**
     * Gets the value of the signerStatus property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSignerStatus() {
        return signerStatus;
    }

    /**
     * Sets the value of the signerStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSignerStatus(BigInteger value) {
        this.signerStatus = value;
    }

}
