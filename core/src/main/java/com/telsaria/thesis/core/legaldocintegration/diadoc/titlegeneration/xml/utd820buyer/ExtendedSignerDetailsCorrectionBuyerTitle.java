package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExtendedSignerDetails_CorrectionBuyerTitle complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails_CorrectionBuyerTitle")
public class ExtendedSignerDetailsCorrectionBuyerTitle
    extends ExtendedSignerDetails
{

    /**
     * SignerPowers is required and is added to the inherited SignerStatus. Values are not
     * range-checked here.
     */
    @XmlAttribute(name = "SignerPowers", required = true)
    protected BigInteger signerPowers;

    /**
     * Gets the value of the signerPowers property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSignerPowers() {
        return signerPowers;
    }

    /**
     * Sets the value of the signerPowers property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSignerPowers(BigInteger value) {
        this.signerPowers = value;
    }

}
