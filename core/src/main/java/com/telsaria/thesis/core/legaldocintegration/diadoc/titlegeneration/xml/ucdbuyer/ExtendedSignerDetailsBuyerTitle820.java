/*
 * Signer details that extend ExtendedSignerDetailsBase directly rather than ExtendedSignerDetails,
 * so they declare SignerStatus themselves alongside SignerPowers.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Because this class is not a subtype of ExtendedSignerDetails, an instance cannot be assigned to
 * a field of that type. It still writes a SignerStatus attribute of the same name through its own
 * field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails_BuyerTitle820")
public class ExtendedSignerDetailsBuyerTitle820
    extends ExtendedSignerDetailsBase
{

    @XmlAttribute(name = "SignerPowers", required = true)
    protected BigInteger signerPowers;
    @XmlAttribute(name = "SignerStatus", required = true)
    protected BigInteger signerStatus;

    public BigInteger getSignerPowers() {
        return signerPowers;
    }

    public void setSignerPowers(BigInteger value) {
        this.signerPowers = value;
    }

    public BigInteger getSignerStatus() {
        return signerStatus;
    }

    public void setSignerStatus(BigInteger value) {
        this.signerStatus = value;
    }

}
