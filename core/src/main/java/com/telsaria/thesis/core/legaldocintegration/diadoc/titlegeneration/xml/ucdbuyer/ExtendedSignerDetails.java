/*
 * Adds a required integer SignerStatus attribute to ExtendedSignerDetailsBase and serves as the
 * parent of the signer subclasses listed below.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails")
@XmlSeeAlso({
    ExtendedSignerDetailsCorrectionSellerTitle.class,
    ExtendedSignerDetailsBuyerTitle.class,
    ExtendedSignerDetailsCorrectionBuyerTitle.class,
    ExtendedSignerDetails551552.class,
    ExtendedSignerDetailsSellerTitle.class
})
public class ExtendedSignerDetails
    extends ExtendedSignerDetailsBase
{

    @XmlAttribute(name = "SignerStatus", required = true)
    protected BigInteger signerStatus;

    public BigInteger getSignerStatus() {
        return signerStatus;
    }

    public void setSignerStatus(BigInteger value) {
        this.signerStatus = value;
    }

}
