/*
 * Buyer-title signer details: inherits SignerStatus and the base fields, and adds a required
 * integer SignerPowers attribute.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails_BuyerTitle")
public class ExtendedSignerDetailsBuyerTitle
    extends ExtendedSignerDetails
{

    /**
     * A BigInteger is written as plain decimal digits, so 1 becomes SignerPowers="1"; a null value
     * is simply omitted.
     */
    @XmlAttribute(name = "SignerPowers", required = true)
    protected BigInteger signerPowers;

    public BigInteger getSignerPowers() {
        return signerPowers;
    }

    public void setSignerPowers(BigInteger value) {
        this.signerPowers = value;
    }

}
