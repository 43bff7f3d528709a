package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExtendedSignerDetails_BuyerTitle820 complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails_BuyerTitle820")
public class ExtendedSignerDetailsBuyerTitle820
    extends ExtendedSignerDetailsBase {

    /**
     * This class extends ExtendedSignerDetailsBase directly rather than ExtendedSignerDetails, so
     * it declares SignerStatus itself. Both attributes are required.
     */
    @XmlAttribute(name = "SignerPowers", required = true)
    protected BigInteger signerPowers;
    /**
     * SignerStatus is declared here instead of inherited, so it must be kept in step with
     * ExtendedSignerDetails by hand.
     */
    @XmlAttribute(name = "SignerStatus", required = true)
    protected BigInteger signerStatus;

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
