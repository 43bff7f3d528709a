/*
 * Correction seller-title signer details: extends ExtendedSignerDetails, inheriting SignerStatus,
 * and adds a required integer SignerPowers attribute.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails_CorrectionSellerTitle")
public class ExtendedSignerDetailsCorrectionSellerTitle
    extends ExtendedSignerDetails
{

    /**
     * Written as a decimal integer attribute, so 2 becomes SignerPowers="2". Nothing here checks
     * that the value is set or in range.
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
